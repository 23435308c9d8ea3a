/*
 * Builds the body element and the SOAPAction string for one SOAP call from a namespace, an
 * operation name and a parameter map. getBody makes a new DOM document and element tree on every
 * call, adding children in the map's iteration order, so a LinkedHashMap fixes their order.
 */
package com.calnetra.client;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SOAP call: the operation element in the service's namespace with one child element per
 * parameter, sent under the SOAP action namespace + operation.
 */
public class SoapRequest {

    private final String namespace;
    private final String operation;
    private final Map<String, ?> parameters;

    public SoapRequest(String namespace, String operation, Map<String, ?> parameters) {
        this.namespace = namespace;
        this.operation = operation;
        this.parameters = parameters;
    }

    public Object getBody() throws ParserConfigurationException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The operation element and every child element share the same namespace.
        Element body = document.createElementNS(namespace, operation);
        for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
            Element element = document.createElementNS(namespace, parameter.getKey());
            // A null parameter value throws NullPointerException here, because toString is called
            // on it directly.
            element.setTextContent(parameter.getValue().toString());
            body.appendChild(element);
        }
        return body;
    }

    public String getSoapAction() {
        // Plain concatenation with no separator: namespace "urn:svc/" with operation "Send" gives
        // "urn:svc/Send", so any separator must already end the namespace.
        return namespace + operation;
    }
}
