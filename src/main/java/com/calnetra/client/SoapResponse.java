/*
 * Holds the reply body's child elements as name-to-text pairs in document order, because
 * LinkedHashMap keeps insertion order.
 */
package com.calnetra.client;

import java.util.LinkedHashMap;

import lib.soap.envelope.RequestEnvelope;

/**
 * The reply's body element: each child element's name with its text.
 */
public class SoapResponse extends LinkedHashMap<String, String> {

    /** Has the envelope read the reply body into a SoapResponse. */
    public void register(RequestEnvelope envelope) {
        envelope.addMapping(SoapResponse.class);
    }
}
