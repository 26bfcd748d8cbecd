package me.landedor.api.impl.vk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A signed-in VK session: the application id and the access token, and the raw call of an API
 * method. The API address is https://api.vk.com/method/ unless the system property vk.api.url
 * names another.
 */
public class VKApi {

  private static final String DEFAULT_API_URL = "https://api.vk.com/method/";

  private final int appid;
  private final String accessToken;

  /**
   * Keeps the access token carried by the reply address of the VK sign-in form, e.g.
   * https://oauth.vk.com/blank.html#access_token=T&expires_in=N&user_id=U. Without one the token
   * is empty.
   */
  public VKApi(int appid, String formReply) {
    this.appid = appid;
    this.accessToken = tokenOf(formReply);
  }

  /**
   * Shares the session of the given one.
   */
  public VKApi(VKApi vkApi) {
    this.appid = vkApi.appid;
    this.accessToken = vkApi.accessToken;
  }

  /**
   * Calls the method with the raw query string (may be empty) and the access token appended, and
   * returns the reply body as read, also for an HTTP error status.
   */
  protected String submitQuery(String method, String parameters) throws IOException {
    String apiUrl = System.getProperty("vk.api.url", DEFAULT_API_URL);
    String query = parameters == null || parameters.isEmpty() ? "" : parameters + "&";
    URL url = new URL(apiUrl + method + "?" + query + "access_token=" + accessToken);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod("GET");
      InputStream in = connection.getResponseCode() >= 400
          ? connection.getErrorStream() : connection.getInputStream();
      if (in == null) {
        return "";
      }
      try {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
          body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), "UTF-8");
      } finally {
        in.close();
      }
    } finally {
      connection.disconnect();
    }
  }

  private static String tokenOf(String formReply) {
    if (formReply == null) {
      return "";
    }
    int hash = formReply.indexOf('#');
    if (hash < 0) {
      return "";
    }
    for (String pair : formReply.substring(hash + 1).split("&")) {
      if (pair.startsWith("access_token=")) {
        return pair.substring("access_token=".length());
      }
    }
    return "";
  }

}
