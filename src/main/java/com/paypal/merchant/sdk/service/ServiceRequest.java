package com.paypal.merchant.sdk.service;

import java.util.Map;

/**
  * Describes a request to be dispatched by a service interface.
  */
public interface  ServiceRequest {
 	 
	  //HTTP method 											
    public static enum HttpMethod {
        GET, POST, PUT, DELETE;

		 public static HttpMethod[] getAll() {
			  // Returns a fresh array, so changing it cannot affect the enum.
			  return HttpMethod.values().clone();
		 }
		 public static HttpMethod fromName(String name) {
			// The name must match a constant exactly, case included. An unknown name throws
			// IllegalArgumentException and null throws NullPointerException.
			return Enum.valueOf(HttpMethod.class, name);
		 }
    }

    /*** The URL to send the request to.*/
    public String getUrl();
	 
	  /*** The HTTP method to use.*/
    public HttpMethod getMethod();
	 
    /*** The headers associated with the request, if any.*/
    Map<String, String> getHeaders();

    /*** The body of the request, if any. */
    String getBody();
    
    /*** The max number of times to retry the request before failing.*/
    int getMaxRetries();
    
    /*** The max amount of time to wait for an answer.*/
    int getTimeout();
    
}
