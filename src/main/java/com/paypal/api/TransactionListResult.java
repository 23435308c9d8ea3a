/*
 * Result model holding a list of transaction entries, each with an identifier, type, status,
 * pending flag, date, payee, memo and amounts.
 */
package com.paypal.api;

import java.lang.reflect.Field;
import java.util.List;

public class TransactionListResult extends ReflectiveModel {

	public static class TransactionEntry {
		public int transactionId;
	    public String transactionType;
		public int status;
	    public boolean isPending;
	    public String date;
	    public String payee;
	    public int amountCents;
	    public String memo;
	    public int balanceCents;
	    
	    @Override
	    public String toString() {
	    	StringBuilder builder = new StringBuilder("[");
	    	
	    	// TransactionEntry does not extend ReflectiveModel, so it repeats the reflective
	    	// printing of its own public fields.
	    	for (Field field : this.getClass().getFields()) {
	    		try {
	    			builder.append(field.getName() + "=" + field.get(this) + " ");
				} catch (IllegalAccessException e) {				
				}
			}
	    	
	    	builder.append(']');
	    	
	    	return builder.toString();
	    }
	}
	
	 /**
	  * Stays null until something assigns it, because this class never creates the list.
	  */
	 public List<TransactionEntry> transactions;
}
