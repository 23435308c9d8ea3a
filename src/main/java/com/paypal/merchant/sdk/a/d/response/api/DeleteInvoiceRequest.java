/*
 * Describes an authenticated DELETE of one invoice, addressed by its id under the invoices path,
 * with no request body.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.service.ServiceRequest.HttpMethod;
import com.paypal.merchant.sdk.service.ServerRegistry;

public class DeleteInvoiceRequest extends BearerAuthRequest {
  private InvoiceImpl invoice;

  public DeleteInvoiceRequest(InvoiceImpl invoice) {
    this.invoice = invoice;
  }

  @Override
  public String getUrl() {
    // The invoice's id is read when the URL is built, not at construction, so the invoice must be
    // non-null by then.
    return ServerRegistry.getEnvironmentUrl() + "/webapps/hereapi/merchant/v1/invoices/" + invoice.getId();
  }

  @Override
  public HttpMethod getMethod() {
    return HttpMethod.DELETE;
  }

  @Override
  public String getBody() {
    return null;
  }
}
