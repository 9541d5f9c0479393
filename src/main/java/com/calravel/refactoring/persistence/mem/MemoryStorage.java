package com.calravel.refactoring.persistence.mem;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory for the life of the process.
 */
public class MemoryStorage {

    public static class Dao<K, V> {
        private final Map<K, V> mValues = new ConcurrentHashMap<>();

        @Nullable
        public V get(K key) {
            return mValues.get(key);
        }

        public void put(K key, V value) {
            mValues.put(key, value);
        }
    }

    public interface Daos {
        /**
         * When each program (by id) was last opened; null for one never opened.
         */
        Dao<Integer, Date> programViewDate = new Dao<>();
    }
}
