/*
 * Plays voice files through an inner MediaPlayer, although the class itself extends MediaPlayer,
 * and getInstence hands out one lazily created shared instance. startVoice registers for proximity
 * readings and plays a file. Completion and stopVoice both unregister the listener and restore the
 * voice button background. Only completion clears the shared Constant playback flags and
 * playingMap. Proximity changes switch the audio mode and restart the current file.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;

import java.io.File;
import java.io.FileInputStream;

public class MyMediaPlayer extends MediaPlayer implements SensorEventListener, MediaPlayer.OnCompletionListener {
    /**
     * Keeps the Context from the first call; contexts passed later are ignored.
     */
    private static MyMediaPlayer myMediaPlayer;
    private AudioManager audiomanager;
    private Context context;
    private String from;
    private MediaPlayer mediaPlayer;
    private SensorManager mSenserManager;
    private View view;
    private String voiceFilePath;

    public MyMediaPlayer(Context context) {
        this.context = context;
        this.mediaPlayer = new MediaPlayer();
        this.audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static MyMediaPlayer getInstence(Context context) {
        if (myMediaPlayer == null) {
            myMediaPlayer = new MyMediaPlayer(context);
        }
        return myMediaPlayer;
    }

    /**
     * Also registers this class for proximity sensor updates at the normal rate. Any
     * failure is only logged.
     */
    public void startVoice(String voicePath) {
        try {
            this.mSenserManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            this.mSenserManager.registerListener(this, this.mSenserManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
            this.voiceFilePath = voicePath;
            File file = new File(voicePath);
            FileInputStream fis = new FileInputStream(file);
            try {
                this.mediaPlayer.reset();
                this.mediaPlayer.setDataSource(fis.getFD());
                this.mediaPlayer.setOnCompletionListener(this);
                this.mediaPlayer.prepare();
                this.mediaPlayer.start();
            } finally {
                // The stream is closed once the player has been set up, whether or not that succeeded.
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (Exception e) {
            Log.e(MyMediaPlayer.class.getName(), String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * Unlike onCompletion, this leaves the Constant flags and playingMap untouched.
     */
    public void stopVoice() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
        }
        if (this.mSenserManager != null) {
            this.mSenserManager.unregisterListener(this);
        }
        resetBackground();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Constant.CLICK_VOICE = false;
        Constant.VOICE_PLAYING = false;
        Constant.playingMap.clear();
        if (this.mSenserManager != null) {
            this.mSenserManager.unregisterListener(this);
        }
        resetBackground();
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public boolean isPlaying() {
        // Reports the inner player's state, not this object's own.
        return this.mediaPlayer == null ? false : this.mediaPlayer.isPlaying();
    }

    /**
     * The background is restored only when both from and view have been set.
     */
    public void resetBackground() {
        if (this.from != null && this.view != null) {
            this.view.setBackgroundResource(R.drawable.mbm_voice_play);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float distance = event.values[0];
            // Readings below 5 or above 10 switch audio to in-call mode, and readings from 5
            // to 10 switch it to normal mode. Either switch happens only during playback and
            // restarts the file from its start.
            if (distance < 5.0d || distance > 10.0d) {
                if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                    this.audiomanager.setMode(AudioManager.MODE_IN_CALL);
                    this.mediaPlayer.stop();
                    resetBackground();
                    // The restart goes through startVoice, which resets the player and registers
                    // the sensor listener again.
                    startVoice(this.voiceFilePath);
                    return;
                }
                return;
            }
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.audiomanager.setMode(AudioManager.MODE_NORMAL);
                this.mediaPlayer.stop();
                resetBackground();
                startVoice(this.voiceFilePath);
            }
        }
    }
}
