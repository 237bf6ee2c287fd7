package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builds the Apache HttpClient for HTTPS calls.
 */
public final class HttpClientUtil {

  private HttpClientUtil() {
  }

  /**
   * A new client on each call, which the caller shuts down through its connection manager. It
   * takes the JVM's proxy (https.proxyHost, https.proxyPort) and SSL (javax.net.ssl.*) settings.
   */
  public static HttpClient getSSlConnection() {
    return HttpClientBuilder.create().useSystemProperties().build();
  }

}
