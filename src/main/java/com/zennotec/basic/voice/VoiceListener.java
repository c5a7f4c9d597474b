package com.zennotec.basic.voice;

/**
 * Receives the results of VoiceWords.
 */
public interface VoiceListener {
    /**
     * A recognised piece of speech.
     */
    void words(String text);

    /**
     * The recognition socket could not start, or has closed.
     */
    void disConnect();
}
