package com.paypal.merchant.sdk.emv;

import com.paypal.merchant.sdk.bond.listener.MiuraEventListener;
import com.paypal.merchant.sdk.bond.protocol.ApiParameter;

import java.util.ArrayList;

/**
 * The reader's metadata for the update check: its serial number (name), OS version (endpoint),
 * MPI version (token), P2PE status (category) and configuration file versions (items), plus a
 * flag (complete) that the service requires the update. The flag starts false and changes only
 * through setComplete.
 */
public class ApiPayload{
    private String name;
    private String endpoint;
    private String token;
    private MiuraEventListener.ReaderState category;
    private ArrayList<ApiParameter> items;
    private boolean complete;

    public ApiPayload(String name, String endpoint, String token, MiuraEventListener.ReaderState category, ArrayList<ApiParameter> items ){
        this.name = name;
        this.endpoint = endpoint;
        this.token = token;
        this.category = category;
        // The list is stored by reference, not copied. getItems returns this same list, so changes
        // made by any holder are seen by all.
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getToken(){
        return token;
    }

    public MiuraEventListener.ReaderState getCategory(){
        return category;
    }

    public ArrayList<ApiParameter> getItems(){
        return items;
    }

    public void setComplete( final boolean complete ){
        this.complete = complete;
    }

    public boolean isComplete(){
        return this.complete;
    }
}
