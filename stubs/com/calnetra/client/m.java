/*
 * Stand-in for the Magtek audio reader library (its classes m, n, p, t): m is its checked
 * error, thrown when a configuration can't be built or read.
 */
package com.calnetra.client;

public class m extends Exception {
    public m(String message) {
        super(message);
    }
}
