// The host's part: a VideoView plays what it is given, as Android's does through a MediaPlayer.
// Robolectric's own VideoView shadow only records the address; this one prepares a MediaPlayer
// (Robolectric's, which knows the length from Phone) on it, hands that player to the view's
// OnPreparedListener, attaches the view's MediaController and sends start, pause, seekTo and the
// position queries to the player.
package robolectric;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(VideoView.class)
public class ShadowPhoneVideoView extends ShadowSurfaceView {
    @RealObject
    private VideoView view;
    private MediaPlayer player;
    private boolean prepared, playWhenPrepared;
    private int seekWhenPrepared;
    private MediaController controller;
    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnCompletionListener onCompletion;
    private MediaPlayer.OnErrorListener onError;

    @Implementation
    protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Implementation
    protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Implementation
    protected void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onError = listener;
    }

    @Implementation
    protected void setMediaController(MediaController controller) {
        this.controller = controller;
        attachController();
    }

    @Implementation
    protected void setVideoURI(Uri uri) {
        stopPlayback();
        seekWhenPrepared = 0;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPrepared != null) {
                onPrepared.onPrepared(mp);
            }
            attachController();
            if (seekWhenPrepared > 0) {
                mp.seekTo(seekWhenPrepared);
            }
            if (playWhenPrepared) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> {
            playWhenPrepared = false;
            if (onCompletion != null) {
                onCompletion.onCompletion(mp);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            playWhenPrepared = false;
            // With no error listener set on the view, the error counts as handled and nothing is
            // shown, whereas Android's VideoView would put up an error dialog.
            return onError == null || onError.onError(mp, what, extra);
        });
        try {
            player.setDataSource(view.getContext(), uri);
            // Preparing starts at once, without waiting for a surface; Android's VideoView opens
            // the video only once its surface exists.
            player.prepareAsync();
        } catch (Exception e) {
            if (onError != null) {
                onError.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void attachController() {
        if (player != null && controller != null) {
            controller.setMediaPlayer(view);
            controller.setAnchorView(view.getParent() instanceof View ? (View) view.getParent() : view);
            controller.setEnabled(prepared);
        }
    }

    @Implementation
    protected void start() {
        if (prepared) {
            player.start();
        }
        playWhenPrepared = true;
    }

    @Implementation
    protected void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        playWhenPrepared = false;
    }

    @Implementation
    protected void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        } else {
            seekWhenPrepared = millis;
        }
    }

    @Implementation
    protected void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        playWhenPrepared = false;
    }

    @Implementation
    protected boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Implementation
    protected int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Implementation
    protected int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    @Implementation
    protected boolean canPause() {
        return true;
    }

    @Implementation
    protected boolean canSeekBackward() {
        return true;
    }

    @Implementation
    protected boolean canSeekForward() {
        return true;
    }
}
