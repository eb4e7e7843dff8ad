/*
 * Plays short sound effects for app launch and forward and backward taps through one shared
 * instance. setApplicationContext must be called before any sound plays, because every MediaPlayer
 * is created from that context. Each sound gets its own player that frees itself when playback
 * ends, so sounds started close together overlap.
 */
package org.ralrivo.app.audio;

import android.content.Context;
import android.media.MediaPlayer;

import org.ralrivo.app.R;

public class AudioManager {

    private static final String TAG = "AudioManager";

    // Singleton
    private static AudioManager mSingleton = null;
    public static AudioManager get() {
        // Locking on the class makes two threads that call get at the same time receive the same
        // instance.
        synchronized (AudioManager.class) {
            if (mSingleton == null) {
                mSingleton = new AudioManager();
            }
            return mSingleton;
        }
    }

    private Context mApplicationContext;

    public void setApplicationContext(Context context) {
        mApplicationContext = context;
    }

    ////////////////////////////////////////////////////////
    // Audio events

    private void playSound(int resourceId) {
        MediaPlayer mp = MediaPlayer.create(mApplicationContext, resourceId);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player once its sound has finished, so players do not build up.
                    mp.reset();
                    mp.release();
                }
            }
        );
        mp.start();
    }

    public void onAppLaunched() {
        playSound(R.raw.bongo_intro);
    }

    public void onTapForwards() {
        playSound(R.raw.bongo_click);
    }

    public void onTapBackwards() {
        playSound(R.raw.bongo_click_dull);
    }
}
