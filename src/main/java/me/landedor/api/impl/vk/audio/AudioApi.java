/*
 * Builds on VKApi, passing three audio method names through the inherited submitQuery and
 * returning each raw JSON reply as a String. The argument goes through unchanged, and it is empty
 * for audio.get.
 */
package me.landedor.api.impl.vk.audio;

import java.io.IOException;

import me.landedor.api.impl.vk.VKApi;

public class AudioApi extends VKApi {

    public AudioApi(int appid, String formReply) {
        super(appid, formReply);
    }

    public AudioApi(VKApi vkApi) {
        super(vkApi);
    }

    public String getAllMyAudioJson() throws IOException {
        return submitQuery("audio.get", "");
    }

    public String searchAudioByIdJson(String songId) throws IOException {
        return submitQuery("audio.getById", songId);
    }

    public String searchAudioJson(String searchQuery) throws IOException {
        return submitQuery("audio.search", searchQuery);
    }

}
