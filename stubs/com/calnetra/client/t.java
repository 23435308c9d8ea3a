/*
 * Stand-in for the Magtek audio reader library (its classes m, n, p, t): t is a configuration
 * request, a set of numbered properties (3 the platform, 5 the device model).
 */
package com.calnetra.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class t {
    final Map<Integer, String> properties = new LinkedHashMap<>();

    public void a(int key, String value) {
        properties.put(key, value);
    }
}
