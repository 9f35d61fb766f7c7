/*
 * A service on top of AudioService for short sounds, requesting transient audio focus. A play
 * request while already playing first rewinds to the start. onStartCommand matches each intent's
 * action against the soundboard action strings and calls the matching play, pause, skip, stop,
 * rewind, URL-load or conditional method. Focus is requested and abandoned through focusHelper: on
 * Android O and later with one cached AudioFocusRequest, on older versions by the music stream.
 * audioFocus changes only when the helper reports success. When the player is prepared, the state
 * becomes Playing, the notification is updated and playback starts.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Built on the first call to getFocusRequest and reused after that, so requesting and
     * abandoning focus pass the same request object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final void play(Intent intent) {

        // restart from the beginning if already playing
        if (state == State.Playing && player != null && player.isAllowed(PlayerActions.Action.SEEK_TO))
        {
            player.seekTo(0);
        }

        // play
        super.play(intent);
    }

    @Override
    protected final void onSeekComplete() {
        // nothing
    }

    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getFocusGain() {
        // Transient gain asks for focus for a short time only, which suits a sound that plays
        // once.
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    protected final void onPlayStart()
    {
    }
    @Override
    protected final void onPlayStop()
    {
    }

    @Override
    protected final void onReset()
    {
    }

    @Override
    protected final void onSourceLoaded(String uri, long remaining)
    {
    }

    @Override
    protected final void onSourceReleased(String uri)
    {
    }


    @Override
    public final String getPlayAction()
    {
        // These strings must match the literals compared in onStartCommand, or the action goes
        // unhandled.
        return "com.raldedor.lantunan.adzan.bossarpon.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction()
    {
        return "com.raldedor.lantunan.adzan.bossarpon.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction()
    {
        return "com.raldedor.lantunan.adzan.bossarpon.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction()
    {
        return "com.raldedor.lantunan.adzan.bossarpon.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction()
    {
        return "com.raldedor.lantunan.adzan.bossarpon.soundboard.action.REWIND";
    }
   
    @Override
    final void requestFocus() {
        // AudioFocusRequest exists only from API 26 (O), so older versions request focus by stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asking again while already focused, or without a helper, does nothing.
            if (audioFocus != AudioFocus.Focused && focusHelper != null) {
                // If the helper reports failure, audioFocus stays unchanged, so a later call tries
                // again.
                if (focusHelper.requestFocus(getFocusRequest())) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        } else {
            if (audioFocus != AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        }
    }

    @Override
    final AudioFocusRequest getFocusRequest()
    {
        if (focusRequest == null) 
        {
            // Accepting delayed gain and pausing when ducked means focus changes, including duck
            // requests, go to focusHelper as its listener instead of being ducked by the system.
            focusRequest = new AudioFocusRequest.Builder(getFocusGain())
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void abandonFocus() {
        // Uses the same cached request as requestFocus, and only when focus is held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.abandonFocus(getFocusRequest())) {
                    audioFocus = AudioFocus.NoFocus;
                }
            }
        } else {
            if (audioFocus == AudioFocus.Focused && focusHelper != null) {
                if (focusHelper.abandonFocus()) {
                    audioFocus = AudioFocus.NoFocus;
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unrecognised action is ignored.
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.raldedor.lantunan.adzan.bossarpon.soundboard.action.PLAY".equals(action))
                play(intent);
            else if("com.raldedor.lantunan.adzan.bossarpon.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if("com.raldedor.lantunan.adzan.bossarpon.soundboard.action.SKIP".equals(action))
                skip();
            else if("com.raldedor.lantunan.adzan.bossarpon.soundboard.action.STOP".equals(action))
                stop();
            else if("com.raldedor.lantunan.adzan.bossarpon.soundboard.action.REWIND".equals(action))
                rewind();
            else if("com.raldedor.lantunan.adzan.bossarpon.soundboard.action.URL".equals(action))
                loadUrl(intent);
            else if("com.raldedor.lantunan.adzan.bossarpon.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if("com.raldedor.lantunan.adzan.bossarpon.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // If the system kills the service, it is not recreated until a new start command arrives.
        return Service.START_NOT_STICKY;
    }
   
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // The state is set to Playing before the notification text is built and playback starts.
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }
 
}
