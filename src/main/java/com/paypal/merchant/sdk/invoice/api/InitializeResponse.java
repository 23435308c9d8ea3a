/*
 * Parses the merchant initialization reply into account details, the first listed phone, and a map
 * of product settings built from name/value pairs. Fields start as empty strings and keep them
 * until a parse overwrites them. getCurrencyCode looks up one entry of the settings map.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServiceResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitializeResponse extends JsonResponseHandler {


    private String email="";
    private String businessName="";
    private String phoneNumber="";
    private String countryCode="";
    private String phoneType="";
    private String payerId="";
    private String payerCountry="";
    /**
     * Null before parse; each parse replaces it with a new map.
     */
    private HashMap<String, String>  productSettings;

    public String getEmail(){
        return this.email;
    }

    public String getBusinessName(){
        return this.businessName;
    }

    public String getFullPhone(){
        // Plain concatenation with no separators: countryCode "1", phoneNumber "2345" and
        // phoneType "HOME" give "12345HOME".
        return this.countryCode +this.phoneNumber + this.phoneType;
    }

    public  String getCountryCode(){ return this.countryCode;}

    public  String getPhoneType(){return this.phoneType;}

    public  String getPayerId(){return this.payerId;}

    public  String getPayerCountry(){return this.payerCountry;}

    public String getCurrencyCode() {
        // Returns null both before any parse and when the reply carries no CurrencyCode setting.
        String currencyCode = null;
        if(this.productSettings !=null) {
            currencyCode = this.productSettings.get("CurrencyCode");
        }
        return currencyCode;
    }

    @Override
    public void parse(JSONObject json) {
        this.productSettings = new HashMap<String, String>();
        try {
            SdkLog.debug("MerchantInitializeResponse", json.toString(3));
            // org.json's getJSONObject and getJSONArray throw when the key is missing. A reply
            // without userDetails, phones or productSettings therefore ends in the catch with
            // success false.
            JSONObject userDetails = json.getJSONObject("userDetails");
            if(userDetails != null) {
                // email and businessName are required, while payerId and payerCountry fall back to
                // empty strings through optString.
                this.email=userDetails.getString("email");
                this.businessName=userDetails.getString("businessName");
                this.payerId = userDetails.optString("payerId");
                this.payerCountry = userDetails.optString("payerCountry");

                JSONArray phonesJsonArray = userDetails.getJSONArray("phones");
                if (phonesJsonArray != null && phonesJsonArray.length() >= 1) {
                    // Only the first phone is used. With an empty array, the three phone fields
                    // keep their earlier values.
                    JSONObject phoneJSON = (JSONObject) phonesJsonArray.get(0);
                    this.phoneNumber = phoneJSON.getString("phoneNumber");
                    this.countryCode = phoneJSON.getString("countryCode");
                    this.phoneType = phoneJSON.getString("phoneType");

                }
            }

            JSONArray productSettingsArray = json.getJSONArray("productSettings");
            if(productSettingsArray != null){
                int productSettingsArrayLength = productSettingsArray.length();
                for(int iProductSetting = 0; iProductSetting < productSettingsArrayLength; iProductSetting++){
                    JSONObject productSetting = (JSONObject) productSettingsArray.get(iProductSetting);
                    String key = productSetting.getString("n");
                    String value = productSetting.getString("v");
                    SdkLog.debug("MerchantInitializeResponse", "Found productSettings key/value: " + key + "/" + value);
                    // When a setting name repeats, the last value read wins.
                    this.productSettings.put(key, value);
                }
            }
            success = true;
        } catch (JSONException e) {
            // Fields set before the failing read keep their new values, and productSettings keeps
            // the entries read so far.
            success = false;
            SdkLog.debug("MerchantInitializeResponse", "error: " + e.toString());
        }
    }

    @Override
    public void onError(final ServiceResponse serviceResponse) {
        success = false;
    }
}
