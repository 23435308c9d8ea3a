package com.paypal.api;

import com.bravara.network.Base64Encoder;
import com.bravara.network.XmlPostClient;
import com.bravara.network.XmlResponseParser;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every operation reuses requestParams and xmlBuilder, so one instance must never run two
 * operations at the same time.
 */
public class BravaRaClient {
	
	protected String token = "";
	
	protected String serviceUrl = "";
	protected String phoneKey = "";
	
	private XmlPostClient httpTransport = null;
	private StringBuilder xmlBuilder = new StringBuilder();
	
	private XmlPullParser xmlParser = null;
	
	private HashMap<String,String> requestParams = null;
	
	private XmlResponseParser responseParser = null;
	
	/**
	 * Creates a client for the given service URL and phone key.
	 */
	public BravaRaClient(String serviceUrl, String phoneKey) throws Exception {
		this.httpTransport = new XmlPostClient();
		this.requestParams = new HashMap<String,String>();
		this.responseParser = new XmlResponseParser();
		
		// The URL and the phone key must both be non-empty. The phone key then goes into every
		// request through setSessionToken.
		if((serviceUrl == null) || (serviceUrl.length() == 0)) {
			throw new IllegalArgumentException("Invalid Url");
		}
		
		if((phoneKey == null) || (phoneKey.length() == 0)) {
			throw new IllegalArgumentException("Invalid UDID");
		}
		
		this.serviceUrl = serviceUrl;
		this.phoneKey = phoneKey;
		
		this.httpTransport.setBaseUrl(this.serviceUrl);
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		
		// A namespace-aware parser is created once here and passed to every response parse.
		factory.setNamespaceAware(true);
		
		this.xmlParser = factory.newPullParser();		
	}
	
	/* API Operations */
	
	/**
	 * Determines if it is possible to connect to the service.
	 * @param token Session token
	 * @return true if the connection check succeeded
	 */
	public boolean checkConnection(String token) {
		// This operation skips validateToken, so a null or short token is sent as it is.
		setSessionToken(token);
		
		InputStream stream = null;
		boolean connected = false;
		
		String envelope = buildEnvelope("CheckConnectionPayPal", this.requestParams);
		
		try {
			stream = this.httpTransport.postXml("?op=CheckConnectionPayPal", envelope);
			// An IOException while posting or parsing gives false instead of an exception.
			connected = this.responseParser.parseCheckConnectionResult(stream, this.xmlParser);
		} catch (IOException e) {
			e.printStackTrace();
			connected = false;
		} finally {
			// Close failures are ignored so they never replace the result.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {				
			}
		}
		
		return connected;
	}
	
	/**
	 * Logs the user in.
	 */
	public LoginUserResult loginUser(String token) {
		// Argument checks run before setSessionToken, so a rejected call throws before anything is
		// sent.
		validateToken(token);
		
		setSessionToken(token);
						
		String envelope = buildEnvelope("LoginUserPayPal", this.requestParams);
			
		LoginUserResult loginResult = new LoginUserResult();
			
		InputStream stream = null;
				
		try {
			stream = this.httpTransport.postXml("?op=LoginUserPayPal", envelope);
				
			this.responseParser.parseLoginUserResult(stream, this.xmlParser, loginResult);
		} catch (IOException e) {
			// The IOException is printed, and the caller gets loginResult, possibly unfilled, with
			// the refused request result -1. The other operations handle failures the same way.
			e.printStackTrace();
			loginResult.schemaVersion = -1;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {				
			}
		}	
		
		return loginResult;
	}
	
	/**
	 * Submits the user's login and retrieves the transaction status list.
	 * @return The login result together with the transaction list
	 */
	public LoginUserTransactionListResult loginUserTransactionList(String token) {
		validateToken(token);
		
		setSessionToken(token);
		
		String envelope = buildEnvelope("LoginUserTransactionListPayPal", this.requestParams);
		
		InputStream stream = null;
		
		LoginUserTransactionListResult loginResult = new LoginUserTransactionListResult();
		// Both parts are created up front, so neither is null even when the request fails.
		loginResult.userInfo = new LoginUserResult();
		loginResult.transactions = new TransactionListResult();
		
		try {
			stream = this.httpTransport.postXml("?op=LoginUserTransactionListPayPal", envelope);

			this.responseParser.parseLoginTransactionListResult(stream, this.xmlParser, loginResult);
		} catch (IOException e) {
			e.printStackTrace();
			loginResult.schemaVersion = -1;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {				
			}
		}
		
		return loginResult;
	}
	
	/**
	 * Updates the EULA version accepted by the user.
	 * @return The result of the update
	 */
	public UpdateEulaResult updateEulaVersion(
			String eulaVersion, String eulaCreateDate, String eulaAcceptDate, String token) {

		validateToken(token);
		
		setSessionToken(token);
		
		// These are added after setSessionToken, which clears the map; added any earlier, they
		// would be lost.
		this.requestParams.put ("eulaVersion",eulaVersion);
		this.requestParams.put("eulaCreateDate", eulaCreateDate);
		this.requestParams.put("eulaAcceptDate", eulaAcceptDate);

		String envelope = buildEnvelope("UpdateEulaVersionPayPal", this.requestParams);
		
		InputStream stream = null;
		
		UpdateEulaResult eulaResult = new UpdateEulaResult();
		
		try {
			stream = this.httpTransport.postXml("?op=UpdateEulaVersionPayPal", envelope);
			
			eulaResult = this.responseParser.parseBasicResult(stream, this.xmlParser, eulaResult);
		} catch (IOException e) {
			e.printStackTrace();
			eulaResult.schemaVersion = -1;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {				
			}
		}
		
		return eulaResult;
	}
	
	/**
	 * Uploads an image.
	 * @param side The side of the check represented by the image. 1 - Front 2 - Rear
	 * @param image The image.
	 * @return A unique image identifier or an error.
	 */
	public ImageUploadResult insertImage(int side, byte[] image, String token) {
		validateToken(token);
		
		// Only 1 (front) and 2 (rear) are accepted; 0 and 3 throw.
		if((side <= 0) || (side >= 3)) {
			throw new IllegalArgumentException("Invalid Image Side");
		}
		
		if((image == null) || (image.length == 0)) {
			throw new IllegalArgumentException("Invalid Image Path");
		}
		
		setSessionToken(token);
		
		this.requestParams.put ("side",String.valueOf(side));
		// The image bytes are sent Base64-encoded as element text.
		this.requestParams.put("base64Image", Base64Encoder.getInstance().encode(image));
						
		String envelope = buildEnvelope("InsertImagePayPal", this.requestParams);
		
		ImageUploadResult imageUploadResult = new ImageUploadResult();
		InputStream stream = null;
		
		try {
			stream = this.httpTransport.postXml("?op=InsertImagePayPal", envelope);
			
			this.responseParser.parseTokenResult(stream, this.xmlParser, imageUploadResult);
		} catch (IOException e) {
			e.printStackTrace();
			imageUploadResult.schemaVersion = -1;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {				
			}
		}	
		
		return imageUploadResult;
	}
	
	/**
	 * Submits a check for deposit.
	 * @param frontImageToken The front image's unique identifier.
	 * @param rearImageToken The rear image's unique identifier.
	 * @param amount The amount written on the check
	 * @return The transaction id or an error.
	 */
	public DepositCheckResult depositCheck(String frontImageToken,
			String rearImageToken, int amount, String token) {
		
		DepositCheckResult depositCheckResult = new DepositCheckResult();
		
		validateToken(token);
		
		if((frontImageToken == null) || (frontImageToken.length() == 0)) {
			throw new IllegalArgumentException("Invalid Front Image Token");
		}
		
		if((rearImageToken == null) || (rearImageToken.length() == 0)) {
			throw new IllegalArgumentException("Invalid Rear Image Token");
		}
		
		// The amount must be positive; zero throws.
		if(amount <= 0) {
			throw new IllegalArgumentException("Invalid Ammount");
		}
		
		setSessionToken(token);
		
		this.requestParams.put("frontImageToken",frontImageToken);
		this.requestParams.put("rearImageToken",rearImageToken);
		this.requestParams.put("amount",String.valueOf(amount));
		// Sent as an empty element.
		this.requestParams.put("dataFields","");
		
		String envelope = buildEnvelope("DepositCheckPayPal", this.requestParams);
		
		InputStream stream = null;
		
		try {
			stream = this.httpTransport.postXml("?op=DepositCheckPayPal", envelope);
			
			this.responseParser.parseTransactionStatus(stream, this.xmlParser, depositCheckResult);
		} catch (IOException e) {
			e.printStackTrace();
			depositCheckResult.schemaVersion = -1;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {				
			}
		}
		
		return depositCheckResult;
	}
	
	/**
	 * Retrieves the status of the user's transactions
	 * @return The status of the user's transactions
	 */
	public TransactionListResult transactionList(String token) {
		validateToken(token);
		
		setSessionToken(token);
		
		String envelope = buildEnvelope("TransactionListPayPal", this.requestParams);
		
		InputStream stream = null;
		
		TransactionListResult transactionList = new TransactionListResult();
		
		try {
			stream = this.httpTransport.postXml("?op=TransactionListPayPal", envelope);
			
			this.responseParser.parseTransactionStatusListResult(stream, this.xmlParser, transactionList);
		} catch (IOException e) {
			e.printStackTrace();
			transactionList.schemaVersion = -1;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {				
			}
		}
		
		return transactionList;
	}
	
	/**
	 * Retrieves the specified image.
	 * @param transactionId The transaction ID to which the image is linked
	 * @param imageType The type of the requested image
	 * @return The Binary image data
	 */
	public ImageDownloadResult retrieveImage(int transactionId, int imageType, String token) {
		validateToken(token);
		
		// Only the transaction ID is range-checked; imageType is sent unchecked.
		if(transactionId <= 0) {
			throw new IllegalArgumentException("Invalid Transaction ID");
		}
		
		setSessionToken(token);
		
		this.requestParams.put("transactionId",String.valueOf(transactionId));
		this.requestParams.put("imageType",String.valueOf(imageType));
		
		String envelope = buildEnvelope("RetrieveImagePayPal", this.requestParams);
			
		ImageDownloadResult imageDownloadResult = new ImageDownloadResult();
			
		InputStream stream = null;
		
		try {
			stream = this.httpTransport.postXml("?op=RetrieveImagePayPal", envelope);
			
			this.responseParser.parseImageResult(stream, this.xmlParser, imageDownloadResult);
		} catch (IOException e) {
			e.printStackTrace();
			imageDownloadResult.schemaVersion = -1;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {				
			}
		}
		
		return imageDownloadResult;
	}	
	
	/* Private Methods */
	
    private void setSessionToken(String token) {
		// The map is cleared so parameters from the previous operation are not sent again. Each
		// operation must call this before adding its own parameters.
		this.token = token;
				
		this.requestParams.clear();
		this.requestParams.put("token", token);
		this.requestParams.put("phoneKey", this.phoneKey);			
	}
    
    private void validateToken(String token) {
    	// Only non-null tokens of at least 10 characters pass; a 9-character token throws.
    	if((token != null) && (token.length() >= 10)) {
    		return;
		}
		
		throw new IllegalArgumentException("Invalid Token");		
	}
	
	/**
	 * Builds the SOAP Envelope to be sent to the server.
	 * @param operation The operation to be invoked.
	 * @param parameters The parameters for the operation.
	 * @return The SOAP Envelope.
	 */
	private String buildEnvelope(String operation, HashMap<String,String> parameters) {
		// The builder is shared, so it is reset to drop the previous call's envelope.
		this.xmlBuilder.setLength(0);
		
        this.xmlBuilder.append("<?xml version='1.0' encoding='utf-8'?>");
        
        this.xmlBuilder.append("<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>");
        
        this.xmlBuilder.append("<soap:Body><");
        
        this.xmlBuilder.append(operation);
        
        // operation is written unescaped as the element name.
        this.xmlBuilder.append(" xmlns='http://www.depositvendor.example/'>");
        
        // HashMap has no fixed order, so parameter elements can come in any order. Keys are
        // written unescaped and values escaped; a null value gives an empty element.
        for(String key : parameters.keySet()) {
        	this.xmlBuilder.append("<");
        	this.xmlBuilder.append(key);
        	this.xmlBuilder.append(">");
        	
        	if(parameters.get(key) != null) {
        		this.xmlBuilder.append(this.escapeXml(parameters.get(key)));
        	}
        	
        	this.xmlBuilder.append("</");
        	this.xmlBuilder.append(key);
        	this.xmlBuilder.append(">");
        }
        
        this.xmlBuilder.append("</");
        
        this.xmlBuilder.append(operation);
        
        this.xmlBuilder.append("></soap:Body></soap:Envelope>");
        
        return this.xmlBuilder.toString();
	}
	
	/**
     * Escapes XML characters and returns the escaped string.
     * @param input The string to be escaped.
     * @return The escaped string.
     */
    private String escapeXml(String input) {
        // A null input returns null.
        if(input == null) {return null;}
        
        // & must be replaced first, or the & inside an inserted &lt; would become &amp;lt;. For
        // example, "a<b&c" becomes "a&lt;b&amp;c".
        String out = input.replaceAll("&", "&amp;");
        out = out.replaceAll("<", "&lt;");
        out = out.replaceAll(">", "&gt;");        
                        
        return out;
    }
}
