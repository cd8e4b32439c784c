/*
 * Builds its view in code: a black FrameLayout holding a full-size VideoView with a
 * MediaController anchored to it. The activity is both the completion and the error listener, so
 * the end of playback, normal or failed, leads straight back to the caller.
 */
package net.p4p.base.player;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the intent's data Uri (a stream URL or a downloaded file) full screen. It finishes when
 * the video ends (with RESULT_OK), on a playback error or on back.
 */
public class PlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		frame.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		frame.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(frame);

		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setVideoURI(getIntent().getData());
		// setVideoURI prepares asynchronously; VideoView records this start and begins playing
		// once preparation completes.
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only a natural end sets RESULT_OK; back and errors leave the default RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		// Returning true marks the error as handled, so VideoView shows no error dialog and
		// onCompletion is not called as well.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the MediaPlayer however the activity ends, including back in the middle of a
		// video.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
