/*
 * Creates or updates an invoice: one without an id is POSTed to the collection URL, and one with
 * an id is PUT to its own URL. The body is built by InvoiceCreateRequest.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.service.ServiceRequest.HttpMethod;
import com.paypal.merchant.sdk.service.ServerRegistry;

public class SaveInvoiceRequest extends BearerAuthRequest {
    private InvoiceImpl invoice;
    
    /**
     * Holds the method chosen by the last getUrl call, and starts as POST.
     */
    private HttpMethod method;

    public SaveInvoiceRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
        this.method = HttpMethod.POST;
    }

    @Override
    public String getUrl() {
        // This is decided afresh on every call, so giving the invoice an id later switches the
        // request to PUT.
        if (null != invoice.getId()) {
            String url = ServerRegistry.getEnvironmentUrl()
                    + "/webapps/hereapi/merchant/v1/invoices/" + invoice.getId();
            method = HttpMethod.PUT;
            return url;
        } else {
            String url = ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/invoices/";
            method = HttpMethod.POST;
            return url;
        }
    }

    @Override
    public HttpMethod getMethod() {
        // getUrl chooses the method, and the dispatcher reads the method before the URL.
        getUrl();
        return method;
    }

    @Override
    public String getBody() {
        return new InvoiceCreateRequest(invoice).getBody();
    }
}
