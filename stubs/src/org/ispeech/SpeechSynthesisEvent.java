/* Stand-in for the iSpeech SDK (not served here): what the speech engine reports. */
package org.ispeech;

public interface SpeechSynthesisEvent {
    void onPlayStart();

    void onPlaySuccessful();

    void onPlayStopped();

    void onPlayFailed(Exception e);

    void onPlayCanceled();
}
