/*
 * Turns XML service responses into result objects using an XmlPull parser. Each public method
 * binds the stream to the given parser as UTF-8 and walks events until END_DOCUMENT. On a
 * START_TAG whose name matches (ignoring case), it calls next() to step onto the element's text
 * and copies that text into a field. A null result argument gets a fresh instance. Any exception
 * is printed and stops parsing, and the method returns the partly filled result, or false.
 * Transaction lists are handed to parseTransactionStatusItems, which reads from the same parser up
 * to the closing list tag, so the caller's loop resumes after the list.
 */
package com.bravara.network;

import com.paypal.api.DepositCheckResult;
import com.paypal.api.ImageDownloadResult;
import com.paypal.api.ImageUploadResult;
import com.paypal.api.LoginUserResult;
import com.paypal.api.LoginUserTransactionListResult;
import com.paypal.api.TransactionListResult;
import com.paypal.api.UpdateEulaResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class defines how a response from the XML service should be parsed
 * into the correct result object.
 */
public class XmlResponseParser {
	/**
	 * Returns the text of the first CheckConnectionPayPalResult element as a boolean.
	 * Boolean.parseBoolean gives true only for "true" in any case, so other text, a missing
	 * element or a parse error all give false.
	 */
	public boolean parseCheckConnectionResult(InputStream response,
			XmlPullParser parser) {
		try {
			parser.setInput(response, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("CheckConnectionPayPalResult"
							.equalsIgnoreCase(parser.getName())) {
						// This moves from the start tag to the element content; the method returns
						// at once, and the rest of the document is not read.
						parser.next();
						return Boolean.parseBoolean(parser.getText());
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public LoginUserResult parseLoginUserResult(InputStream response,
			XmlPullParser parser, LoginUserResult result) {

		if (result == null) {
			result = new LoginUserResult();
		}

		// Tracks whether the parser is inside a LoginUserPayPal element, so RequestResult is read
		// only there, while the other tags are read anywhere and a later match overwrites an
		// earlier one.
		boolean inLoginUser = false;
		try {
			parser.setInput(response, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("LoginUserPayPal".equalsIgnoreCase(parser.getName())) {
						inLoginUser = true;
					} else if ("RequestResult".equalsIgnoreCase(parser.getName())) {
						if (inLoginUser) {					
							parser.next();
							// The text is trimmed because whitespace would make parseInt throw,
							// and the catch below would end parsing with only the fields already
							// set.
							result.schemaVersion = Integer.parseInt(parser
									.getText().trim());
						}
					} else if ("PayPalToken".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.statusText = parser.getText();
					}else if ("EulaVersion".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.userToken = parser.getText();
					}
					else if ("EulaCreateDate".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.accountName = parser.getText();
					}
					else if ("EulaAcceptDate".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.email = parser.getText();
					}
					 
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("LoginUserPayPal".equalsIgnoreCase(parser.getName())) {
						// The flag is cleared on the closing tag, so a RequestResult that comes
						// after the element is skipped.
						inLoginUser = false;
					}
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	
	
	/**
	 * Fills two nested results from one document. Values inside LoginUserPayPal go to userInfo,
	 * and RequestResult or PayPalToken values outside it go to transactions. The top-level
	 * schemaVersion and statusText keep whichever value was read last.
	 */
	public LoginUserTransactionListResult parseLoginTransactionListResult(InputStream response,
			XmlPullParser parser, LoginUserTransactionListResult result) {

		if (result == null) {
			result = new LoginUserTransactionListResult();
		}

		boolean inLoginUser = false;
		try {
			parser.setInput(response, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("LoginUserPayPal".equalsIgnoreCase(parser.getName())) {
						inLoginUser = true;
					} else if ("RequestResult".equalsIgnoreCase(parser.getName())) {
						if (inLoginUser) {					
							parser.next();
							result.schemaVersion = Integer.parseInt(parser
									.getText().trim());
							result.userInfo.schemaVersion =  result.schemaVersion;
						}else{
							parser.next();
							result.transactions.schemaVersion = Integer.parseInt(parser
									.getText().trim());
						}
					} else if ("PayPalToken".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.statusText = parser.getText();
						// Example: a PayPalToken inside LoginUserPayPal sets result.statusText and
						// userInfo.statusText; a later one outside it overwrites result.statusText
						// and also sets transactions.statusText.
						if(inLoginUser)
							result.userInfo.statusText = result.statusText;
						else
							result.transactions.statusText = result.statusText;
					}else if ("EulaVersion".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.userInfo.userToken = parser.getText();
					}
					else if ("EulaCreateDate".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.userInfo.accountName = parser.getText();
					}
					else if ("EulaAcceptDate".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.userInfo.email = parser.getText();
					}else if ("TransactionStatusList".equalsIgnoreCase(parser
							.getName())) {
						// The helper reads through the closing TransactionStatusList tag, so the
						// next() at the bottom of this loop continues after the list.
						result.transactions.transactions = parseTransactionStatusItems(parser);
					}
					 
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("LoginUserPayPal".equalsIgnoreCase(parser.getName())) {
						inLoginUser = false;
					}
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * Reads only RequestResult and PayPalToken. The RequestResult text is parsed without trimming,
	 * so it must contain digits only.
	 */
	public UpdateEulaResult parseBasicResult(InputStream response,
			XmlPullParser parser, UpdateEulaResult result) {
		if (result == null) {
			result = new UpdateEulaResult();
		}

		try {
			parser.setInput(response, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("RequestResult".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.schemaVersion = Integer
								.parseInt(parser.getText());
					} else if ("PayPalToken".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.statusText = parser.getText();
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * RequestResult and Token are trimmed. PayPalToken text is stored as it is, whitespace
	 * included.
	 */
	public ImageUploadResult parseTokenResult(InputStream response,
			XmlPullParser parser, ImageUploadResult result) {
		if (result == null) {
			result = new ImageUploadResult();
		}

		try {
			parser.setInput(response, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("RequestResult".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.schemaVersion = Integer.parseInt(parser
								.getText().trim());
					} else if ("Token".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.imageId = parser.getText().trim();
					} else if ("PayPalToken".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.statusText = parser.getText();
					}
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Copies each recognised tag into the flat result. The numeric tags are trimmed and parsed as
	 * int, IQAPassed is parsed as a boolean, and the remaining tags are kept as trimmed strings.
	 */
	public DepositCheckResult parseTransactionStatus(InputStream response,
			XmlPullParser parser, DepositCheckResult result) {
		if (result == null) {
			result = new DepositCheckResult();
		}

		try {
			parser.setInput(response, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("RequestResult".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.schemaVersion = Integer.parseInt(parser
								.getText().trim());
					} else if ("PayPalToken".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.statusText = parser.getText();
					} else if ("TransactionID".equalsIgnoreCase(parser
							.getName())) {
						parser.next();
						result.resultCode = Integer.parseInt(parser
								.getText().trim());
					} else if ("EnteredAmountInCents"
							.equalsIgnoreCase(parser.getName())) {
						parser.next();	
						result.amount = Integer.parseInt(parser.getText().trim());
					} 
					else if ("Category"
							.equalsIgnoreCase(parser.getName())) {
						parser.next();						
						result.batchId = Integer.parseInt(parser.getText().trim());
					}	
					else if ("IQAPassed"
							.equalsIgnoreCase(parser.getName())) {
						parser.next();	
						result.accepted = Boolean.parseBoolean(parser.getText().trim());
					}	
					else if ("SubmittedDate"
							.equalsIgnoreCase(parser.getName())) {
						parser.next();	
						result.resultMessage = parser.getText().trim();
					}	
					else if ("IQAMessage"
							.equalsIgnoreCase(parser.getName())) {
						parser.next();	
						result.checkId = parser.getText().trim();
					}	
					else if ("SummaryStatus"
							.equalsIgnoreCase(parser.getName())) {
						parser.next();	
						result.checkNumber = parser.getText().trim();
					}	
					else if ("DetailedStatus"
							.equalsIgnoreCase(parser.getName())) {
						parser.next();						
						result.payerName = parser.getText().trim();
					}					
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same flow as the login list parse, but the list and status go straight onto this result
	 * rather than onto a nested one.
	 */
	public TransactionListResult parseTransactionStatusListResult(
			InputStream response, XmlPullParser parser,
			TransactionListResult result) {
		if (result == null) {
			result = new TransactionListResult();
		}

		try {
			parser.setInput(response, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("RequestResult".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.schemaVersion = Integer.parseInt(parser
								.getText().trim());
					} else if ("PayPalToken".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.statusText = parser.getText();
					} else if ("TransactionStatusList".equalsIgnoreCase(parser
							.getName())) {
						result.transactions = parseTransactionStatusItems(parser);
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public ImageDownloadResult parseImageResult(InputStream response,
			XmlPullParser parser, ImageDownloadResult result) {

		if (result == null) {
			result = new ImageDownloadResult();
		}

		try {
			parser.setInput(response, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("RequestResult".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.schemaVersion = Integer.parseInt(parser
								.getText().trim());
					} else if ("Image".equalsIgnoreCase(parser.getName())) {
						parser.next();
						// The element text is base64, decoded by the shared Base64Encoder instance
						// into raw image bytes.
						result.imageBytes = Base64Encoder.getInstance()
								.decode(parser.getText().trim());
					} else if ("PayPalToken".equalsIgnoreCase(parser.getName())) {
						parser.next();
						result.statusText = parser.getText();

					}
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Expects the parser to sit on the TransactionStatusList start tag and begins with next().
	 * Each field tag writes to the item opened most recently, so field tags must come after a
	 * TransactionStatusItemPayPal start tag. Returns on the closing list tag, or with whatever was
	 * collected if the document ends first.
	 */
	private List<TransactionListResult.TransactionEntry> parseTransactionStatusItems(
			XmlPullParser parser) throws XmlPullParserException, IOException {
		List<TransactionListResult.TransactionEntry> transactions = new ArrayList<TransactionListResult.TransactionEntry>();
		TransactionListResult.TransactionEntry item = null;

		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_TAG) {

				if ("TransactionStatusItemPayPal".equalsIgnoreCase(parser
						.getName())) {
					item = new TransactionListResult.TransactionEntry();
					// The entry is added to the list as soon as it opens, so the field tags that
					// follow fill in an object that is already in the list.
					transactions.add(item);
				} else if ("TransactionID".equalsIgnoreCase(parser.getName())) {
					parser.next();
					item.transactionId = Integer.parseInt(parser
							.getText().trim());					
				}  else if ("EnteredAmountInCents".equalsIgnoreCase(parser.getName())) {
					parser.next();
					item.amountCents = Integer.parseInt(parser.getText().trim());
				}
				else if ("Category".equalsIgnoreCase(parser.getName())) {
					parser.next();
					item.status = Integer.parseInt(parser.getText().trim());
				}	
				else if ("IQAPassed".equalsIgnoreCase(parser.getName())) {
					parser.next();
					item.isPending = Boolean.parseBoolean(parser.getText().trim());
				} 	
				else if ("SubmittedDate".equalsIgnoreCase(parser.getName())) {
					parser.next();
					item.transactionType = parser.getText().trim();
				}		
				else if ("IQAMessage".equalsIgnoreCase(parser.getName())) {
					parser.next();
					item.payee = parser.getText().trim();
				}	
				else if ("SummaryStatus".equalsIgnoreCase(parser.getName())) {
					parser.next();
					item.memo = parser.getText().trim();
				}	
				else if ("DetailedStatus".equalsIgnoreCase(parser.getName())) {
					parser.next();
					item.date = parser.getText().trim();
				}
				else if ("ProcessorStatusDate".equalsIgnoreCase(parser.getName())) {
					parser.next();
					// The trimmed text is parsed as an int, so a non-numeric value throws out of
					// this helper to the caller's catch.
					item.balanceCents = Integer.parseInt(parser.getText().trim());
				}				

			} else if (eventType == XmlPullParser.END_TAG) {
				if ("TransactionStatusList".equalsIgnoreCase(parser.getName())) {
					// Returning here leaves the parser on the closing tag; the caller's next()
					// then moves past it.
					return transactions;
				}
			}

			eventType = parser.next();
		}

		return transactions;
	}

}
