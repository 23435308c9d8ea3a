/*
 * Holds shared transaction status messages, reads a stream into one string, keeps a single lazily
 * created Transport, and formats amounts held in minor units.
 */
package com.paypal.merchant.sdk.bond.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class TransportFactory {

	final static String TRANSACTION_COMPLETED  = "Transaction completed successfully." ;
	final static String TRANSACTION_DECLINED 	= "Transactions declined.";
	final static String TRANSACTION_CANCELED 	= "Transactions canceled.";
	final static String TRANSACTION_FAILED 		= "Transactions failed. Please try again.";
	final static String INVOICE_FAILED 			= "Invoice failed. Please try again.";
	final static String INVOICE_SENT 			= "Invoice has been sent successfully.";


	static StringBuilder readStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line="";
		// readLine strips line terminators, so the lines are joined with no separator.
		while ((line = br.readLine()) != null) {
				sb.append(line);
		}
		return sb;
	}
	
	private static Transport transport;

	/**
	 * The first call creates the shared Transport; later calls return that instance and ignore
	 * their callback.
	 */
	static Transport create(TransportCallback callback) {
		if (null == transport) {
			transport = new Transport(callback);
        }
		return transport;
	}
	
	// Formats an amount given in minor units with two decimal places
	static String formatAmount(long amount){
		String s = amount + "";
		// Pads to at least three digits so there is always a units digit before the point: 5
		// becomes "005" and then "0.05", and 12345 becomes "123.45".
		while (s.length() < 3) {
			s = "0" + s;
		}
		return s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2);
	}
	
}
