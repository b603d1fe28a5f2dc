/*
 * Posts form parameters to a router URL on a new BaseHttpConnection for each call, authenticated
 * with static credentials shared across the process. It returns the reply text and never returns
 * null.
 */
package com.drarano.framework.router;

import com.drarano.framework.http.BaseHttpConnection;
import com.drarano.framework.http.ConnectionConfig;

import java.util.HashMap;

public class RouterHttpClient {

  /**
   * Both start empty, and the last setCredentials call applies to every later post.
   */
  private static String sLoginName = "";
  private static String sLoginPassword = "";

  public static void setCredentials(String loginName, String loginPassword) {
    sLoginName = loginName;
    sLoginPassword = loginPassword;
  }

  public static String postToRouter(String url, HashMap<String, String> params) {
    // Uses a default timeout of 30000 ms.
    return postToRouterWithTimeout(url, params, 30000);
  }

  public static String postToRouterWithTimeout(String url, HashMap<String, String> params,
                                               int timeout) {
    BaseHttpConnection connection = new BaseHttpConnection();

    // Set custom configuration
    ConnectionConfig config = new ConnectionConfig();
    config.username = sLoginName;
    config.password = sLoginPassword;
    config.timeoutMs = timeout;
    connection.setConfig(config);

    String result = "";
    try {
      Object resultObj = connection.fetchData(url, params, null, BaseHttpConnection.POST_METHOD);
      if (resultObj != null && resultObj instanceof String) {
        result = (String) resultObj;
      } else if (resultObj != null && !(resultObj instanceof String)) {
        result = connection.getTextResult();
      } else {
        result = "";
      }
      if (result != null && result.equals("")) {
        result = connection.getTextResult();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // An exception or a null text result ends as "". Callers rely on this when they call equals or
    // contains without a null check.
    if (result == null) result = "";
    return result;
  }
}
