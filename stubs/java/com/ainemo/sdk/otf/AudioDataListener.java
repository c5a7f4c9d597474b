// Stand-in for the Xylink video SDK (device and cloud, not available here): receives the
// microphone's PCM audio (after echo cancellation) while setMicDataByAEReadyEnabled(true) is on.
package com.ainemo.sdk.otf;

public interface AudioDataListener {
    /**
     * One chunk of 16-bit PCM. This stand-in passes (data, 0, data.length, 16000, 1, 16):
     * offset, length, sample rate, channels and bits per sample.
     */
    void onMicDataByAEReady(byte[] data, int offset, int length, int sampleRate, int channels, int bits);
}
