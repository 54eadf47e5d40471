/*
 * Wraps a MediaPlayer that plays one short feedback sound, from either a raw resource or an open
 * file descriptor, and can also vibrate on each play. Both constructors prepare the player at
 * once; if that fails the player stays null and play then skips the sound.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;

public class SoundPlayer {

    public MediaPlayer player = null;
    public Context           context;
    public int               soundResId;
    public FileDescriptor    fileDescriptor;
    /**
     * Checked by both prepare and play; turning it off after preparation stops playback but keeps
     * the player.
     */
    public           boolean          enabled   = true;
    public           boolean          vibrate   = false;

    public SoundPlayer(Context context, int soundResId) {
        this.context = context;
        this.soundResId = soundResId;
        this.fileDescriptor  = null;
        prepare();
    }

    public SoundPlayer(Context context, FileDescriptor fileDescriptor) {
        this.context = context;
        this.fileDescriptor = fileDescriptor;
        prepare();
    }

    public final void prepare() {
        if (!enabled || player != null)
            return;

        try {
            if (context instanceof Activity) {
                ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }

            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // A raw resource lies inside the app package, so it is passed as a descriptor with a
            // start offset and length rather than as a whole file.
            if (fileDescriptor == null) {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(soundResId);

                fileDescriptor = afd.getFileDescriptor();

                player.setDataSource(fileDescriptor, afd.getStartOffset(), afd.getLength());

                afd.close();
            } else {
                player.setDataSource(fileDescriptor);
            }

            player.setVolume(1.0f, 1.0f);
            player.prepare();
        } catch (Exception e) {
            Log.e("readr", "Failed to intialize feedback sound.", e);
            player = null;
        }
    }

    public void play() {
        if (enabled && player != null) {
            // Pausing and seeking to 0 restarts a sound that is still playing instead of letting
            // the call be ignored.
            if (player.isPlaying()) {
                player.pause();
            }

            player.seekTo(0);
            player.start();
        }

        // Vibration depends neither on enabled nor on the player being ready.
        if (vibrate) {
            AppUtils.vibrate(context);
        }
    }

}
