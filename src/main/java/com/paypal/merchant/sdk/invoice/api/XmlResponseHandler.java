/*
 * Base for handlers of XML service replies and for storage of device authentication values.
 * deliverResponse parses the body and passes the document to checkErrors. checkErrors decides
 * failure from an Ack or ack element and turns Errors or error elements into ServiceException
 * entries. The read helpers fill the public token and nonce fields from a reply, and the store
 * helpers write values as files in the library's private directory, under the names
 * DeviceAuthRequest reads back. Subclasses supply parse and onError.
 */
package com.paypal.merchant.sdk.invoice.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.content.Context;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.ResponseHolder;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.a.d.response.BaseResponse;

public abstract class XmlResponseHandler extends BaseResponse implements
		ResponseHolder<Document, ServiceResponse> {
	/**
	 * Set by readDeviceReferenceToken; the nonce fields below are set by readSecurityDetails and
	 * stay null until a reply contains them.
	 */
	public String deviceReferenceToken;
	public String deviceNonce;
	public String applicationNonce;
	private String correlationId;
	protected ServiceResponse rawResponse;

	@Override
	public ServiceResponse getResponse() {
		return rawResponse;
	}

	@Override
	public void deliverResponse(ServiceResponse response) {
		rawResponse = response;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			String originalXml = new String(response.body);
			// The bytes are parsed directly, so the parser picks the encoding from the XML
			// declaration or its default. originalXml is decoded with the platform default and is
			// used only as error detail.
			InputStream stream = new ByteArrayInputStream(response.body);
			Document doc = builder.parse(stream);
			checkErrors(doc, originalXml);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			addError(new ServiceException("01034", "Error parsing XML response!", null));
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or error-walk failure, including a malformed body, is recorded as 01034.
			addError(new ServiceException("01034", "Error parsing XML response!", null));
		}
	}

	/**
	 * Parses the given text as UTF-8 and reports whether checkErrors found a failure, recording
	 * its errors as a side effect; any exception counts as an error and returns true.
	 */
	protected boolean hasErrors(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream stream = new ByteArrayInputStream(
					xml.getBytes("UTF-8"));
			Document doc = builder.parse(stream);
			return checkErrors(doc, xml);
		} catch (Exception e) {
			return true;
		}
	}

	/** Reads a reply without errors. */
	protected abstract void parse(Document doc);

	/** Runs after the errors of a failed reply have been recorded. */
	protected abstract void onError(ServiceResponse response);

	/**
	 * Check the response for error elements and parse them out if any.
	 */
	protected boolean checkErrors(Document doc, String originalXml) {
		boolean hasErrors = false;
		// If we can't find an Ack field or the value isn't Success, try to
		// parse some error details
		NodeList ackNl = doc.getElementsByTagName("Ack");
		// Tries the capitalised tag first and falls back to lowercase, so either form is accepted.
		if (ackNl == null || ackNl.getLength() == 0) {
			ackNl = doc.getElementsByTagName("ack");
		}
		if (ackNl != null && ackNl.getLength() != 0) {
			// Only the first ack element's first text child is read. A reply with ack Failure
			// gives hasErrors true, and a reply with no ack element at all is also treated as a
			// failure.
			String ack = ackNl.item(0).getChildNodes().item(0).getNodeValue();
			if (!ack.equals("Success")) {
				hasErrors = true;
			}
		} else {
			hasErrors = true;
		}
		if (hasErrors) {
			// Errors elements take priority, and error elements are searched only when there are
			// none; if neither exists, a single 01034 error carries the raw XML.
			NodeList error = doc.getElementsByTagName("Errors");
			if (error.getLength() > 0) {
				for (int i = 0; i < error.getLength(); i++) {
					parseErrorList(error.item(i).getChildNodes());
				}
			} else {
				NodeList errorItems = doc.getElementsByTagName("error");
				if (errorItems.getLength() > 0) {
					for (int i = 0; i < errorItems.getLength(); i++) {
						parseErrorItems(errorItems.item(i).getChildNodes());
					}

				} else {
					// we could not find any errors in the error response
					addError(new ServiceException("01034",
							"Error response was unparsable", originalXml));
				}
			}
		}
		return hasErrors;
	}

	private void parseErrorList(NodeList nl) {
		String errorId = "";
		String shortMessage = "";
		String longMessage = "";
		for (int j = 0; j < nl.getLength(); j++) {
			Node n2 = nl.item(j);
			NodeList nl2 = n2.getChildNodes();
			// Children without content are skipped, so a missing ErrorCode leaves an empty id;
			// each Errors element yields exactly one ServiceException.
			if (nl2.getLength() > 0) {
				Node text = nl2.item(0);
				String value = text.getNodeValue();
				if (n2.getNodeName().equals("ErrorCode"))
					errorId = value;
				else if (n2.getNodeName().equals("ShortMessage"))
					shortMessage = value;
				else if (n2.getNodeName().equals("LongMessage")) {
					longMessage = value;
				}
			}
		}
		addError(new ServiceException(errorId, shortMessage, longMessage));
	}

	private void parseErrorItems(NodeList nl) {
		String errorId = "";
		String severity = "";
		String message = "";
		String parameter = "";
		String logMessage = "";
		for (int j = 0; j < nl.getLength(); j++) {
			Node n2 = nl.item(j);
			Node text = n2.getChildNodes().item(0);
			// Whitespace between elements and empty elements have no text node
			String value = text == null ? "" : text.getNodeValue();
			if (n2.getNodeName().equals("errorId")) {
				errorId = value;
			}
			if (n2.getNodeName().equals("severity")) {
				severity = value;
			}
			if (n2.getNodeName().equals("message")) {
				message = value;
			}
			if (n2.getNodeName().equals("parameter")) {
				parameter = value;

			}
			// Recomputed on every child, so the final value uses the last severity and message
			// seen. For severity Error and message Bad it is Error: Bad, and with neither present
			// it is just a colon and a space.
			logMessage = severity + ": " + message;

		}
		addError(new ServiceException(errorId, logMessage, parameter));

	}

	/**
	 * Parses and stores the Device Reference Token
	 * 
	 * @param n
	 * @param nodeName
	 */
	protected void readDeviceReferenceToken(Node n, String nodeName) {
		NodeList nl2 = n.getChildNodes();
		// Takes the first child's text, so the element must contain text.
		deviceReferenceToken = nl2.item(0).getNodeValue();
	}

	/**
	 * Parses the response to store the applicationNonce, deviceNonce.
	 * 
	 * @param n
	 */
	protected void readSecurityDetails(Node n) {
		NodeList nl2 = n.getChildNodes();
		for (int k = 0; k < nl2.getLength(); k++) {
			Node n2 = nl2.item(k);
			String nodeName = n2.getNodeName();
			// Empty child elements are skipped, and any child other than applicationNonce or
			// deviceNonce is ignored.
			if (n2.getChildNodes().getLength() > 0) {
				String value = n2.getChildNodes().item(0).getNodeValue();
				if (nodeName.compareTo("applicationNonce") == 0) {
					applicationNonce = value;
				} else if (nodeName.compareTo("deviceNonce") == 0) {
					deviceNonce = value;
				}
			}
		}
	}

	/**
	 * Store the specified Device Reference Token in the library's private
	 * directory
	 * 
	 * @param token
	 *            Device Reference Token
	 * @throws IOException
	 */
	public void setDeviceReferenceToken(String token) throws IOException {
		storeValue("DeviceReferenceToken", token);
	}

	/**
	 * Store the specified deviceNonce in the library's private directory
	 * 
	 * @param dNonce
	 *            Device Nonce
	 * @throws IOException
	 */
	protected void setDeviceNonce(String dNonce) throws IOException {
		storeValue("DeviceNonce", dNonce);
	}

	/**
	 * Store the specified applicationNonce in the library's private directory
	 * 
	 * @param nonce
	 *            Application Nonce
	 * @throws IOException
	 */
	protected void setAppNonce(String nonce) throws IOException {
		storeValue("AppNonce", nonce);
	}

	/**
	 * Store the specified String in the library's private directory
	 * 
	 * @param filename
	 *            Filename
	 * @param data
	 *            data
	 * @throws IOException
	 */
	protected void storeValue(String filename, String data) throws IOException {
		Context ctx = SDKCore.getContext();
		File file;

		file = ctx.getDir(SDKCore.getLibraryDir(), Context.MODE_PRIVATE);

		File token = new File(file, filename);
		if (!token.exists()) {
			token.createNewFile();
		}
		// FileOutputStream replaces existing contents, so each call overwrites the previous value;
		// the text is written in the platform default charset, matching the read in
		// DeviceAuthRequest.
		FileOutputStream os = new FileOutputStream(token);
		os.write(data.getBytes());
		os.flush();
		os.close();
	}

	@Override
	public String getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;

	}

}
