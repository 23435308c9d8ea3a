/*
 * Builds the SearchInvoices call body: merchant email, page and page size, an en_US request
 * envelope, and a parameters object that holds a status filter only when statuses were given.
 */
package com.paypal.merchant.sdk.invoice.api;

import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.service.ServerRegistry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request class for the SearchInvoices API call.
 */
public class SearchInvoicesRequest extends BaseRequest {
	
	private final String merchantEmail;
	private final int page;
	private final int pageSize;
	private List <InvoiceImpl.Status> statuses;


	public SearchInvoicesRequest(String merchantEmail, int page, int pageSize, List<InvoiceImpl.Status> statuses ) {
		this.merchantEmail = merchantEmail;
		this.page = page;
		this.pageSize = pageSize;
		this.statuses = statuses;
	}

	@Override
	public String getUrl() {
		return ServerRegistry.getEndpointUrl("SearchInvoices");
	}

	@Override
	public String getBody() {
		JSONObject body = new JSONObject();
		try {	
			JSONObject params = new JSONObject();
			//If the filter statuses were specified, add the filter else ignore filters
			if(statuses!= null){
				JSONArray statusList = new JSONArray();
				for (InvoiceImpl.Status status : statuses) {
					statusList.put(status.getLabel());
				}
			    params.put("status", statusList);
			}

			body.put("merchantEmail", merchantEmail);
			// Numbers go out as JSON strings, so page 2 is sent as "2".
			body.put("page", String.valueOf(page));
			body.put("pageSize", String.valueOf(pageSize));
			body.put("requestEnvelope", new JSONObject().put("errorLanguage", "en_US"));
			body.put("parameters", params);
		} catch (JSONException e) {
			// A JSONException is only printed, and the body built up to that point is still
			// returned.
			e.printStackTrace();
		}
		return body.toString();
	}

}
