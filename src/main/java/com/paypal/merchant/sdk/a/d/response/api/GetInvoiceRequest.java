/*
 * Describes an authenticated GET that fetches one invoice by id, with no request body.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.service.ServiceRequest.HttpMethod;
import com.paypal.merchant.sdk.service.ServerRegistry;

public class GetInvoiceRequest extends BearerAuthRequest {
	private String invoiceId;

	public GetInvoiceRequest(String id) {
		this.invoiceId = id;
	}

	@Override
	public String getUrl() {
		// For example, an id of INV-1 gives the environment base URL followed by
		// /webapps/hereapi/merchant/v1/invoices/INV-1.
		return ServerRegistry.getEnvironmentUrl()
        + "/webapps/hereapi/merchant/v1/invoices/"
        + invoiceId;
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getBody() {
		return null;
	}

}
