/*
 * Stand-in for the Magtek audio reader library (its classes m, n, p, t): p is a reader
 * configuration, the numbered properties read from a configuration XML.
 */
package com.calnetra.client;

import java.util.Map;

public class p {
    final Map<Integer, String> properties;

    p(Map<Integer, String> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
