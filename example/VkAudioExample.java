import me.landedor.api.impl.vk.audio.AudioApi;

/**
 * Signs in with a VK form reply and prints the JSON of the three audio calls. Meant to run
 * against the local stand-in: pass -Dvk.api.url=http://127.0.0.1:PORT/method/ as it prints.
 */
public class VkAudioExample {

  public static void main(String[] args) throws Exception {
    int appid = 1234567;
    String formReply = "https://oauth.vk.com/blank.html"
        + "#access_token=tok-alice&expires_in=86400&user_id=1001";
    AudioApi audioApi = new AudioApi(appid, formReply);
    System.out.println("audio.get:     " + audioApi.getAllMyAudioJson());
    System.out.println("audio.getById: " + audioApi.searchAudioByIdJson("audios=1001_2,1002_5"));
    System.out.println("audio.search:  " + audioApi.searchAudioJson("q=beat&count=2"));
  }
}
