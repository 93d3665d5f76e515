/*
 * Wraps AudioManager so at most one transient audio-focus request is held at a time: acquire
 * abandons any earlier request before making a new one with the shared speech attributes, and
 * release abandons it and forgets it.
 */
package pl.zenretro.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Holds transient audio focus for device speech and server audio, one request at a time.
 */
final class SpeechFocus {
    /**
     * Static and package-visible, so other classes here can use the same usage and content type.
     */
    static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    private final AudioManager manager;
    private AudioFocusRequest request;

    SpeechFocus(Context context) { manager = context.getSystemService(AudioManager.class); }

    /** Replaces any earlier request; says whether focus was granted. */
    boolean acquire(AudioManager.OnAudioFocusChangeListener listener) {
        // Releasing first means a second acquire never leaves the earlier request held.
        release();
        request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(ATTRIBUTES).setOnAudioFocusChangeListener(listener).build();
        // Only an immediate grant counts; a delayed or failed result returns false, though the
        // request is kept so release still abandons it.
        return manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void release() {
        if (request != null) manager.abandonAudioFocusRequest(request);
        // Clearing the field makes a repeated release a no-op.
        request = null;
    }
}
