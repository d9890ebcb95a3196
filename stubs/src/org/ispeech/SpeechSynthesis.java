/*
 * Stand-in for the iSpeech text-to-speech service (not served here). It plays nothing: speak logs the voice
 * and the text under the tag "SpeechSynthesis" and reports start and success to the event.
 */
package org.ispeech;

import android.content.Context;
import android.util.Log;

import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

public class SpeechSynthesis {
    private static SpeechSynthesis instance;
    private SpeechSynthesisEvent event;
    private String voiceType = "";

    public static synchronized SpeechSynthesis getInstance(Context context) throws InvalidApiKeyException {
        if (instance == null) instance = new SpeechSynthesis();
        return instance;
    }

    public void setSpeechSynthesisEvent(SpeechSynthesisEvent event) {
        this.event = event;
    }

    public void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
    }

    public void speak(String text) throws BusyException, NoNetworkException {
        Log.i("SpeechSynthesis", voiceType + ": " + text);
        if (event != null) {
            event.onPlayStart();
            event.onPlaySuccessful();
        }
    }
}
