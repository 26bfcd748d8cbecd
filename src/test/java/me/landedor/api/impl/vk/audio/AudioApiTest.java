/*
 * Tests AudioApi against a local VkApiServer started on port 0 with the audio.tsv file. The
 * vk.api.url property points requests at that server for the whole class and is cleared before the
 * server stops. Each test builds AudioApi from an OAuth redirect string whose fragment carries the
 * token and user id, and inspects the JSON text it returns.
 */
package me.landedor.api.impl.vk.audio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.landedor.api.impl.vk.VKApi;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import vk.server.VkApiServer;

class AudioApiTest {

  /**
   * The tests append the token and other fields to this fragment.
   */
  private static final String REPLY = "https://oauth.vk.com/blank.html#access_token=";

  private static VkApiServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = VkApiServer.start(0, "stubs/vk/server/audio.tsv");
    // getPort gives the actual port, since 0 lets the system pick one.
    System.setProperty("vk.api.url", "http://127.0.0.1:" + server.getPort() + "/method/");
  }

  @AfterAll
  static void stopServer() {
    System.clearProperty("vk.api.url");
    server.stop();
  }

  @Test
  void signedInUserGetsOwnAudio() throws Exception {
    String json = new AudioApi(1, REPLY + "tok-alice&expires_in=86400&user_id=1001")
        .getAllMyAudioJson();
    // User 1001 gets three tracks and none owned by 1002.
    assertTrue(json.contains("\"count\":3"), json);
    assertTrue(json.contains("\"title\":\"Slow Rivers\""), json);
    assertFalse(json.contains("\"owner_id\":1002"), json);
  }

  @Test
  void sharedSessionGetsAudioById() throws Exception {
    // expires_in=0 still lets the shared session make calls.
    VKApi vkApi = new VKApi(1, REPLY + "tok-boris&expires_in=0&user_id=1002");
    String json = new AudioApi(vkApi).searchAudioByIdJson("audios=1001_3,1002_5");
    assertTrue(json.startsWith("{\"response\":[{\"id\":3,"), json);
    assertTrue(json.contains("\"title\":\"Caf\u00e9 Nocturne\""), json);
    // Quotes inside the artist name must come back escaped.
    assertTrue(json.contains("\"artist\":\"Mira & The \\\"Quiet\\\" Hours\""), json);
  }

  @Test
  void searchIsCaseInsensitiveAndBounded() throws Exception {
    String json = new AudioApi(1, REPLY + "tok-chen&user_id=1003")
        .searchAudioJson("q=BEAT&count=1");
    assertTrue(json.contains("\"count\":3"), json);
    assertTrue(json.contains("\"title\":\"Beat of the Tin Drum\""), json);
    assertFalse(json.contains("Heartbeat Avenue"), json);
  }

  @Test
  void errorsComeBackAsJson() throws Exception {
    // A redirect without a token must yield error code 5, not an exception.
    String noToken = new AudioApi(1, "https://oauth.vk.com/blank.html#error=access_denied")
        .getAllMyAudioJson();
    assertTrue(noToken.contains("\"error_code\":5"), noToken);
    String emptyQuery = new AudioApi(1, REPLY + "tok-alice").searchAudioJson("");
    assertTrue(emptyQuery.contains("\"error_code\":100"), emptyQuery);
    assertTrue(emptyQuery.contains("q is undefined"), emptyQuery);
  }
}
