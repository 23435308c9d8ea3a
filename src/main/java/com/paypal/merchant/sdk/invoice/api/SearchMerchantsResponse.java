/*
 * Turns the checkins array of a merchant search reply into Merchant objects with a name and
 * address, stopping at the first entry beyond distance 20. The result is kept both as the plain
 * list and wrapped in a MerchantList. The per-entry fields hold whichever entry was read last.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.impl.data.AddressImpl;
import com.paypal.merchant.sdk.impl.data.MerchantImpl;
import com.paypal.merchant.sdk.impl.data.MerchantList;
import com.paypal.merchant.sdk.service.ServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMerchantsResponse extends JsonResponseHandler {
    /**
     * Each loop pass overwrites these fields. After parse, the id, name and distance fields hold
     * the last entry read, including a far entry that stopped the loop.
     */
    private String locationId;
    private String merchantId;
    private String merchantName;
    private String distance;
    private Address address;

    private String line1;
    private String state;
    private String postalCode;
    private String country;
    private String city;
    private ArrayList<Merchant> merchants;
    MerchantList merchantList;


    @Override
    public void parse(JSONObject json) {


      // A new list is made on each parse, so results from an earlier reply are discarded.
      merchants = new ArrayList<Merchant>();

      try {
        JSONArray checkinsJson = json.getJSONArray("checkins");

        for (int indexCheckins = 0; indexCheckins < checkinsJson.length(); indexCheckins++) {
          JSONObject singleCheckinJson = checkinsJson.getJSONObject(indexCheckins);
          locationId = singleCheckinJson.getString("locationId");
          merchantId = singleCheckinJson.getString("merchantId");
          merchantName = singleCheckinJson.getString("merchantName");
          distance = singleCheckinJson.getString("distance");

          // The address object is required even for an entry that the distance test then drops. A
          // far entry without an address therefore fails the whole parse.
          JSONObject addressJson = singleCheckinJson.getJSONObject("address");

          double doubleDistance = Double.parseDouble(distance);

          // Checkins are read in reply order, and the first one farther than 20 ends parsing.
          // Later entries are not read, even nearer ones; those read so far are the list.
          if (doubleDistance > 20) {
            break;
          } else {

            line1 = addressJson.getString("line1");
            state = addressJson.getString("state");
            postalCode = addressJson.getString("postalCode");
            country = addressJson.getString("country");
            city = addressJson.getString("city");

            Address.Builder addrBuilder = new AddressImpl.AddressBuilder();
            addrBuilder.setCity(city).setCountryCode(country).setPostalCode(postalCode).setLine1(line1)
                    .setState(state);
            address = addrBuilder.build();


            MerchantImpl m = new MerchantImpl(merchantName, null, address, null, null, null);
            merchants.add(m);
            // Sets the business name on the MerchantImpl just added, which is the same object m.
            merchants.get(merchants.size() - 1).setBusinessName(merchantName);



          }


        }
        // Built only after every entry is read. On a JSON error, merchants holds the partial list
        // while merchantList keeps its previous value.
        merchantList = new MerchantList(merchants);

      }
catch (JSONException je){
        // a reply missing the checkins or a field of one is a failure, with its error
        addError(new ServiceException("-1", "Error while processing JSON response.", ""));
        // Returning here skips the success flag, so this method leaves it unchanged.
        return;
        }

         success = true;
        SdkLog.error("PosSDK SearchMerchantsResponse", "success received for search merchants"+json);



    }

    @Override
    public void onError(ServiceResponse serviceResponse) {
        success = false;

    }

    public MerchantList getMerchantList() {
       return merchantList;
    }

    public ArrayList<Merchant> getMerchants() {
        return  merchants;
  }

}
