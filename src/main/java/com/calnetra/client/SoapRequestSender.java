/*
 * Sends one SOAP request: it wraps the request body in a versioned envelope, registers a response
 * object, calls the HTTP transport, and returns the envelope's response body.
 */
package com.calnetra.client;

import lib.soap.envelope.RequestEnvelope;
import lib.soap.transport.HttpSoapTransport;

public final class SoapRequestSender {

    public String serviceUrl;
    public boolean compressionEnabled = true;

    public SoapResponse sendRequest(SoapRequest soapRequest) throws Exception {
        final int ENVELOPE_VERSION = 110;
        RequestEnvelope soapEnvelope = new RequestEnvelope(ENVELOPE_VERSION);
        // The compressionEnabled value is copied into the envelope's dotNetEncoding flag.
        soapEnvelope.dotNetEncoding = compressionEnabled;
        soapEnvelope.setOutputBody(soapRequest.getBody());
        SoapResponse response = new SoapResponse();
        response.register(soapEnvelope);
        HttpSoapTransport soapTransport = new HttpSoapTransport(serviceUrl);
        soapTransport.call(soapRequest.getSoapAction(), soapEnvelope);
        // Returns whatever the transport left in responseBody, cast to SoapResponse; any other
        // type there throws ClassCastException.
        return (SoapResponse) soapEnvelope.responseBody;
    }
}
