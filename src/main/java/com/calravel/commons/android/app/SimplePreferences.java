package com.calravel.commons.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A named SharedPreferences file whose values are stored as JSON, so any type Gson maps can be kept.
 */
public class SimplePreferences {

    private static final Gson GSON = new Gson();

    private final SharedPreferences mPrefs;

    protected SimplePreferences(String name) {
        mPrefs = BaseApp.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected <T> Pref<T> pref(String key, Type type, T defaultValue) {
        return new Pref<>(key, type, defaultValue);
    }

    public class Pref<T> {
        private final String mKey;
        private final Type mType;
        private final T mDefault;

        Pref(String key, Type type, T defaultValue) {
            mKey = key;
            mType = type;
            mDefault = defaultValue;
        }

        /**
         * The stored value, or the default when nothing (or nothing readable) is stored.
         */
        public T get() {
            final String json = mPrefs.getString(mKey, null);
            if (json == null) {
                return mDefault;
            }
            try {
                return GSON.fromJson(json, mType);
            } catch (JsonParseException e) {
                return mDefault;
            }
        }

        public void set(T value) {
            mPrefs.edit().putString(mKey, GSON.toJson(value, mType)).apply();
        }
    }
}
