/*
 * Streams audio from a URL held in a string resource and reports progress to a
 * MusicPlayerInterface. play resets the MediaPlayer and prepares it asynchronously; onPrepared
 * starts playback and launches a monitor thread that polls the position every 200 ms and passes
 * progress to mpi through the handler. stop ends that thread by signalling and joining it, or
 * stops the player directly when no thread runs. Each path that clears the UI also drops mpi, so a
 * listener must be set before every play call.
 */
package net.p4p.base;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Wrapper over {@link android.media.MediaPlayer MediaPlayer}.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener{
	private MediaPlayer mediaPlayer;
	private static final String TAG = "MusicPlayer";
	/**
	 * Monitor thread for the current playback, or null when none has been started since the last
	 * stop.
	 */
	private Thread thread;
	public MusicPlayerInterface mpi = null;
	/**
	 * Together with playingUrlId, describes the current track; null and -1 mean nothing is
	 * playing.
	 */
	public String playingUrl = null;
	public int playingUrlId = -1;
	private PlayerMonitorRNB playerMonitor = new PlayerMonitorRNB();

	public MusicPlayer() {
		recoverPlayer();
	}
	
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		// Also called directly from play and from the monitor thread with null arguments. A
		// monitor that calls this from its own thread is not stopped here, since joining itself
		// would never return.
		Crashlytics.log(Log.WARN, TAG, "MediaPlayer encountered error");
		
		// A running monitor is ended first, so it no longer calls the player released below.
		if (thread != null && thread != Thread.currentThread())
			stop();
		releasePlayer();
		stop_releaseUI();
		// Leaves a new player with the same listeners ready for the next play call.
		recoverPlayer();
		
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		// Runs once asynchronous preparation finishes; the monitor starts only here, so it never
		// polls a player that is still preparing.
		mediaPlayer.start();
		fireThread();
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		stop_releaseUI();
		
		Log.d(TAG, "Player completd");
	}
	
	/**
	 * Starts playing the resource from the url
	 * @param urlId - string resource id of the url
	 * @param resources - application resources
	 */
	public void play(int urlId, Resources resources){
		Crashlytics.log("MusicPlayer.play("+urlId+", ...)");
		if(Utils.hasInternetAcces()){
			playingUrlId = urlId;
			// Requires mpi to be set, because stop_releaseUI clears it after each track.
			mpi.setPlayingUI(true);
			
			playingUrl = resources.getString(urlId);
				
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(playingUrl);
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				// onError already resets the UI and recreates the player; the pair below leaves a
				// fresh player in either case.
				onError(null, 0, 0);
				releasePlayer();
				recoverPlayer();
				Crashlytics.log(Log.WARN, TAG, "Error on play() call");
				Crashlytics.logException(e);
			}
		}else{
			//no internet
			Utils.showAlertMesage(R.string.no_internet_connection);
			// Clears the UI state and mpi even though nothing was started.
			stop();
		}
	}
	
	public void fireThread(){
		thread = new Thread(playerMonitor);
		thread.start();
	}

	public void stop() {
		
		stop_releaseUI();
		
		if(thread != null){
			// Signals the monitor and waits for it to finish; the monitor stops the player if it
			// is still playing.
			playerMonitor.stopMonitor();
			try {
				thread.join();
			} catch (Throwable e) {
				Crashlytics.logException(e);
			}
		}
		else
			if(mediaPlayer != null)
				mediaPlayer.stop();
		
		thread = null;
		Log.d(TAG, "Thread killed");
	}

	/**
	 * Nulls the field so that recoverPlayer creates a new instance.
	 */
	public void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		Crashlytics.log("MusicPlayer.releasePlayer() called");
	}
	
	/**
	 * Creates a player only when none exists, so repeated calls keep the current one.
	 */
	public void recoverPlayer(){
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();

			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		
		Crashlytics.log("MusicPlayer.recoverPlayer() called");
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Read once, since the main thread can clear mpi while the monitor thread is here.
			MusicPlayerInterface listener = mpi;
			if(listener != null)
				listener.setProgress(msg.arg1);
		}
	};
	
	/**
	 * Tells the listener once that playback stopped and then drops it, so later stops do not
	 * notify it again.
	 */
	private void stop_releaseUI(){
		playingUrl = null;
		if(mpi != null){
			mpi.setStoppedUI(true);
			mpi = null;
		}
		playingUrlId = -1;
	}
	
			
	private class PlayerMonitorRNB implements Runnable{
		private boolean playing;
		/**
		 * Full scale of the progress value: a position equal to the duration maps to about this
		 * number.
		 */
		final static int progressAmount = 100000000;
		
		/**
		 * Needs the monitor lock, which the running loop releases during wait(200); notify wakes
		 * the loop so it exits without waiting out the interval.
		 */
		public synchronized void stopMonitor(){
			playing = false;
			notify();
		}
		@Override
		public synchronized void run() {
			playing = true;
			int duration = 0;
			
			try {
				duration = mediaPlayer.getDuration();
			} catch (Throwable e) {
				onError(null, 0, 0);
				Crashlytics.logException(e);
				return;
			}
			
			while(playing){
				if(mediaPlayer != null && mediaPlayer.isPlaying()){
					int pos = mediaPlayer.getCurrentPosition();

					Message msg = new Message();
					// The division is done first, in integers: a duration of 200000 ms gives a
					// factor of 500, so position 100000 gives 50000000, half of progressAmount; -1
					// tells the UI the duration is unknown.
					if(duration != 0)
						msg.arg1 = progressAmount/duration * pos;
					else
						msg.arg1 = -1;
					
					// dispatchMessage runs handleMessage on this monitor thread instead of
					// queueing it on the handler's thread.
					handler.dispatchMessage(msg);
					
					try {
						wait(200);
					} catch (InterruptedException e) {}
				}
				else {
					// Ends the loop once playback has finished or the player has been released.
					playing = false;
				}
			}
			
			try {
				// Stops a player that is still playing when stopMonitor ended the loop.
				if(mediaPlayer != null && mediaPlayer.isPlaying()){
					mediaPlayer.stop();
					Crashlytics.log(Log.VERBOSE, TAG, "Player stoped on thread finishing");
				}
			} catch (Throwable e) {
				Crashlytics.logException(e);
				Crashlytics.log(Log.WARN, TAG, "Player failed to stop on thread finishing");
			}
		}
		
    };

}
