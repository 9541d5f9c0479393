package com.calravel.pra.metrics.google;

import java.util.Map;

final class Params {
    private Params() {
    }

    /**
     * Puts each key with its value; null values are left out.
     */
    static void put(Map<String, String> map, String... keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                map.put(keyValues[i], keyValues[i + 1]);
            }
        }
    }
}
