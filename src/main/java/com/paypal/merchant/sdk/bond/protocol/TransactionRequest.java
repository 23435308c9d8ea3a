/*
 * Currency values keyed by their numeric code, each of which puts itself into a shared static
 * table when it is built so that fromCode can find it. A code not in the table gets a new instance
 * named "Unknown (code)". The constructor registers that instance too, so a later lookup of the
 * same code returns it.
 */
package com.paypal.merchant.sdk.bond.protocol;

import java.util.Hashtable;

public class TransactionRequest {
	/**
	 * Must be declared before the constants: static initialisers run in textual order, and each
	 * constant's constructor writes to this table.
	 */
	private static Hashtable registry = new  Hashtable();

	public final static TransactionRequest EURO 		= new TransactionRequest(978, "Euro");
	public final static TransactionRequest TURKISH_LIRA	= new TransactionRequest(949, "Turkish Lira");
	public final static TransactionRequest POLISH_ZLOTY	= new TransactionRequest(985, "Polish Zloty");
	
	public final static TransactionRequest BRITISH_POUND	= new TransactionRequest(826, "British Pound");
	public final static TransactionRequest SWISS_FRANC 		= new TransactionRequest(756, "Swiss Franc");
	public final static TransactionRequest SWEDISH_KRONA 	= new TransactionRequest(752, "Swedish Krona");
	public final static TransactionRequest NORWEGIAN_KRONA 	= new TransactionRequest(578, "Norwegian Krona");
	public final static TransactionRequest US_DOLLAR		= new TransactionRequest(840, "US Dollar");

	private int code;
	private String name;
	
	private TransactionRequest(int code, String name){
		this.code = code;
		this.name = name;
		registry.put(new Integer(code), this);
	}
	
	public int getCode(){
		return code;
	}
	
	public static TransactionRequest fromCode(int code){
		// Example: 840 returns US_DOLLAR, while 999 creates, registers and returns "Unknown
		// (999)".
		TransactionRequest c = (TransactionRequest)registry.get(new Integer(code));
		if(c == null){
			c = new TransactionRequest(code, "Unknown (" + code + ")");
		}
		return c;
	}
	
	@Override
	public String toString(){
		return this.name;
	}
}
