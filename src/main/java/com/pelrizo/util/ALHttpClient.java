package com.pelrizo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the code that talks to the API server over HttpURLConnection.
 */
public class ALHttpClient {

  /**
   * Builds an application/x-www-form-urlencoded body, name=value pairs joined with '&'. Names and
   * values are URL-encoded as UTF-8, so the result is pure ASCII and can be written with
   * DataOutputStream.writeBytes.
   */
  public static String HTTPEncodeParamNameValues(HashMap<String, String> paramNameValues) throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : paramNameValues.entrySet()) {
      if (sb.length() > 0) sb.append('&');
      sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
      sb.append('=');
      sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
    }
    return sb.toString();
  }

}
