package com.paypal.merchant.sdk.a.d.response.api;

/**
 * Sends a GET request to the given URL.
 */
public class UrlGetRequest extends BearerAuthRequest {

  private String url;

  public UrlGetRequest(String url) {
    this.url = url;
  }

  @Override public String getUrl() {
    // Used exactly as given; the environment base URL is not prepended.
    return url;
  }

  @Override public HttpMethod getMethod() {
    return HttpMethod.GET;
  }

  @Override public String getBody() {
    return null;
  }
}
