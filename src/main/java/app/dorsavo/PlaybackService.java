/*
 * Runs the music player inside a media session that outlives the activity. onCreate builds the
 * player and the session, and onGetSession hands that one session to every controller.
 * onTaskRemoved stops the service when nothing would play, and onDestroy releases the player and
 * then the session.
 */
package app.dorsavo;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/** Plays the songs in the background and hands its session to MainActivity through Remote. */
public final class PlaybackService extends MediaSessionService {
    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        // The true flag makes the player handle audio focus, becoming noisy pauses playback, and
        // the network wake mode keeps the device awake while it streams.
        ExoPlayer player = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The session activity is the intent that system media controls use to open MainActivity.
        session = new MediaSession.Builder(this, player).setSessionActivity(open).build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
        return session;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Player p = session.getPlayer();
        // Nothing is playing, so nothing is left to keep the service for.
        if (!p.getPlayWhenReady() || p.getMediaItemCount() == 0
                || p.getPlaybackState() == Player.STATE_ENDED) stopSelf();
    }

    @Override
    public void onDestroy() {
        if (session != null) {
            // The player goes first because the session was built around it, and session is
            // cleared so a second call does nothing.
            session.getPlayer().release();
            session.release();
            session = null;
        }
        super.onDestroy();
    }
}
