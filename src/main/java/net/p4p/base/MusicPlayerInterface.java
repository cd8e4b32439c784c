package net.p4p.base;

/**
 * Interface that communicates {@link MusicPlayer} with the UI
 */
public interface MusicPlayerInterface {
	/**
	 * Updates the UI when the player stops playing 
	 */
	void setStoppedUI(boolean stopVideo);
	/**
	 * Updates the UI when the player starts playing
	 */
	void setPlayingUI(boolean video);
	/**
	 * Update the UI with the current Playing progress
	 * @param progress - current progress, or -1 if the duration is unknown
	 */
	void setProgress(int progress);
}
