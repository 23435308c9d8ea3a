/*
 * Handles the DeviceAuthenticateUser SOAP reply itself instead of using
 * XmlResponseHandler.deliverResponse. It rejects server-error and empty bodies, then walks the
 * children of the reply element to pick up the device reference token, the nonces, a session token
 * and any error element. If no errorId was found, it writes both nonces to storage and marks
 * success. Otherwise it clears the session token and records a login failure.
 */
package com.paypal.merchant.sdk.invoice.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.service.SessionTokenManager;

/**
 * Parses the response of the DeviceAuthenticateUser call.
 */
public class DeviceAuthenticateUserResponse extends XmlResponseHandler {

	
	@Override
	public void deliverResponse(ServiceResponse response) {
		String xml = new String(response.body);
		String errorId = "";
		String msg = "";
		String exceptionMessage = "";
		
		// The server-error text check runs before the empty check and before any parsing; either
		// case records error 01013 and returns without calling onError.
		if(xml.contains("Internal server error")){
			addError(new ServiceException("01013","Server Error", xml));
			return;
		}
		
		if(xml.length() == 0){
			addError(new ServiceException("01013","No response to parse", xml));
			return;
		}
		
		DocumentBuilderFactory factory;
		DocumentBuilder builder = null;
		
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// A parser setup failure returns without recording any error.
			return;
		}
		
		InputStream stream;
		try {
			stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			Document doc = builder.parse(stream);			
			// The default factory is not namespace aware, so the tag is matched literally, prefix
			// included.
			NodeList nl = doc.getElementsByTagName("ns2:DeviceAuthenticateUserResponse");
			
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				NodeList nl2 = n.getChildNodes();
				for (int j = 0; j < nl2.getLength(); j++) {
					Node n2 = nl2.item(j);
					String nodeName = n2.getNodeName();
					
					if(nodeName.equals("deviceReferenceToken")){
						// The token is only kept in the deviceReferenceToken field here; it is not
						// written to storage.
						readDeviceReferenceToken(n2, nodeName);
					}
					else if(nodeName.equals("securityDetails")){
						readSecurityDetails(n2);
					}
					else if(nodeName.equals("sessionToken")){
						SessionTokenManager.setSessionToken(n2.getChildNodes().item(0).getNodeValue());
					}
					else if(nodeName.equals("error")){
						NodeList nl3 = n2.getChildNodes();
						for (int k = 0; k < nl3.getLength(); k++) {
							Node n3 = nl3.item(k);
							String fieldName = n3.getNodeName();
							if(n3.getChildNodes().getLength() > 0){
								String value = n3.getChildNodes().item(0).getNodeValue();
								
								if(fieldName.equals("errorId")){
									errorId = value;
								}
								if(fieldName.equals("message")){
									msg = value;
								}
							}
						}
					}
				}
			}
			
			// A reply counts as successful when no error element supplied an errorId. A null nonce
			// here makes storeValue throw, and the catch below then records error 1000.
			if(errorId.equals("")){
				//We were able to parse the XML (no errors occurred), store the little bits now
				setDeviceNonce(deviceNonce);
				setAppNonce(applicationNonce);
				parse(doc);
			}
			else{
				SessionTokenManager.clearToken();
				addError(new ServiceException(errorId,"Login Failed", msg));
				onError(response);
			}
		} catch (Exception e) {
			exceptionMessage = "parseAuthenticationRequest caught exception "
				+ e.getMessage();
			addError(new ServiceException("1000","Exception", exceptionMessage));
			return;
		}	
	}

	@Override
	public void parse(Document doc) {
		success = true;
	}

	@Override
	public void onError(ServiceResponse response) {
		success = false;	
	}

}
