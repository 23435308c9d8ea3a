/*
 * Reads the XML reply to the device interrogation call. deliverResponse first lets the superclass
 * handle the response and may add a one-time error while SDKCore's forced-upgrade flag is set. It
 * stops early if hasErrors reports errors. Otherwise it parses the body with DOCTYPEs refused and
 * walks the children of each ns2:DeviceInterrogationResponse element into the public fields and
 * the inherited token and nonce state. It then saves that state through the inherited setters and
 * calls parse to mark success. Any exception along the way becomes error 1000, followed by
 * onError.
 */
package com.paypal.merchant.sdk.invoice.api;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ServiceResponse;

/**
 * Class processes the response for the first device authentication request.
 * 
 */
public class DeviceInterrogationResponse extends XmlResponseHandler {
	/**
	 * Both stay 0 unless deviceAuthDetails supplies them. They are parsed as decimal ints.
	 */
	public int authMethod;
	public int authSetting;
	public boolean payButtonEnabled;

	public String email;
	public String userName;
	public String phone;
	
	@Override
	public void parse(Document doc) {
		success = true; // success!
	}
	
	@Override
	public void onError(ServiceResponse response) {
		success = false; // no success!
	}

	@Override public void deliverResponse(ServiceResponse response) {
		super.deliverResponse(response);

        if(response.body!=null) {
        	if(SDKCore.isForceUpgrade()) {
        		// The flag is cleared before the error is added, so only the first response
        		// delivered after the flag is set carries error 10870.
        		SDKCore.setForceUpgrade(false); // so it only happens one time
        		addError(new ServiceException("10870", "Fake forced upgrade",
        				"fake forced upgrade"));
        	}
        }
        
        // The text is decoded with the platform default charset only for hasErrors. The DOM parse
        // below reads the raw bytes instead.
        String xmlResponse = response.body == null ? "" : new String(response.body);
        // When errors are found, or there is no body, neither parse nor onError runs here.
        if (hasErrors(xmlResponse)) {
            // Processing errors in the response
            return;
        }
        Document document = null;
		String message = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The response never needs a DOCTYPE; refusing one keeps external entities out
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// This fallback applies only when the parser rejects the DOCTYPE feature.
				factory.setExpandEntityReferences(false);
			}
			document = factory
					.newDocumentBuilder().parse(new ByteArrayInputStream(response.body));
			Node node=null, rnode = null;
			String nm = null;
		
			// The tag name is matched literally, prefix included. A reply that uses another prefix
			// yields no elements, so no field is read, yet parse still marks success.
			NodeList responses = document.getElementsByTagName("ns2:DeviceInterrogationResponse");
			for (int r = 0; r < responses.getLength(); r++) {     
				rnode = responses.item(r);
				NodeList children = rnode.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					node = children.item(i);
					nm = node.getNodeName();
					if (nm.equals("payButtonEnable")) { 
						parsePayButtonEnabled(node,nm);
					} else if (nm.equals("deviceReferenceToken")) {
						readDeviceReferenceToken(node,nm);
					} else if (nm.equals("deviceAuthDetails")) {
						parseDeviceAuthDetails(node);
					} else if (nm.equals("securityDetails")) { 
						readSecurityDetails(node);
					}
		
				}
			}

			// Saves whatever the inherited token and nonce fields hold, whether or not this reply
			// changed them.
			setDeviceReferenceToken(deviceReferenceToken);
			setDeviceNonce(deviceNonce);
			setAppNonce(applicationNonce);

			parse(document);
			return;
			
		} catch (Exception e) {
			message = "parseAuthenticationRequest caught exception " + e.getMessage();
		}

		// This line is reached only through the catch, because the success path returns above.
		addError(new ServiceException("1000", "Exception", message));
		onError(response);
	}


	private void parseDeviceAuthDetails(Node node) {
		String nm;
		Node n;
		String value;
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			n = nodes.item(i);
			nm = n.getNodeName();
			// Elements with no children are skipped. An empty <email/>, for example, leaves email
			// at its earlier value instead of clearing it.
			if (n.getChildNodes().getLength() <= 0)
				continue;

			// Only the first child's value is taken. For <phone> that first child is usually
			// whitespace, which is why phone has its own path below.
			value = n.getChildNodes().item(0).getNodeValue();
			if (value == null)
				value = "";
			if (nm.equals("userName")) {
				userName = value;
			} else if (nm.equals("email")) {
				email = value;
			} else if (nm.equals("phone")) {
				// <phone> holds a phone type and a phone number; the number is the second element
				// child (indented XML puts whitespace text nodes between them)
				NodeList nl;
				nl = n.getChildNodes();
				ArrayList<Node> parts = new ArrayList<Node>();
				for (int k = 0; k < nl.getLength(); k++) {
					if (nl.item(k).getNodeType() == Node.ELEMENT_NODE)
						parts.add(nl.item(k));
				}
				// Thrown as an Exception, so deliverResponse reports it as error 1000.
				if (parts.size() != 2)
					throw new IllegalArgumentException("Bad XML, <phone> doesn't have 2 children");
				value = null;
				// Example: <phone><a>x</a><b>123</b></phone> gives phone "123". An empty second
				// element gives "".
				nl = parts.get(1).getChildNodes();
				if (nl.getLength() > 0)
					value = nl.item(0).getNodeValue();
				if (value == null)
					value = "";
				phone = value;
			} else if (nm.equals("authMethod")) {
				// Example: <authMethod>3</authMethod> gives 3. Text that is not numeric throws a
				// NumberFormatException, which deliverResponse turns into error 1000.
				authMethod = Integer.parseInt(value);
			} else if (nm.equals("authSetting")) {
				authSetting = Integer.parseInt(value);
			}
		}
	}

	private void parsePayButtonEnabled(Node node, String nm) {
		// Boolean.parseBoolean yields true only for "true" in any letter case. An element with no
		// child makes item(0) null and throws, which ends as error 1000.
		payButtonEnabled = Boolean.parseBoolean(node.getChildNodes().item(0).getNodeValue());
	}
}
