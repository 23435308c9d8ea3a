/*
 * Base for result models: holds a schemaVersion that defaults to 1 and a status text, and prints
 * public fields through reflection.
 */
package com.paypal.api;

import java.lang.reflect.Field;

public class ReflectiveModel {
    /**
     * The client sets this to -1 when a request fails with an IOException.
     */
    public int schemaVersion = 1;
    public String statusText;
    
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder("[");
    	
    	// getFields includes inherited public fields, so a subclass prints its own fields plus
    	// schemaVersion and statusText.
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
