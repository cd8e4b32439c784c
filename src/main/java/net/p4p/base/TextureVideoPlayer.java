/*
 * Plays a looping video from a Uri inside a caller-supplied FrameLayout, drawing through a
 * TextureView on API 14 and later or a SurfaceView on older releases. play() first ends any
 * earlier session with stop(), then builds a MediaPlayer, sets its data source and adds the
 * surface view. Prepare and start happen later, in the matching listener's surface-ready callback.
 * Both listeners use the outer mediaPlayer and plaingUri fields, and a destroyed surface calls
 * stop(), so removing the view ends playback.
 */
package net.p4p.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TextureVideoPlayer {

String tag="TextureVideoPlayer";

    private MediaPlayer mediaPlayer;
    private FrameLayout videoContainer;
    private Context context;
    private TextureView videoTextureSurface;
    private SurfaceHolder videoSurfaceHolder;
    private VideoSurfaceListener videoSurfaceListener;
    private Uri plaingUri;

    public TextureVideoPlayer(Context context) {
        this.context =context;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void play(FrameLayout videoContainer,Uri videoData){
        // stop() runs before the null check, so a call with a null container or Uri still ends the
        // current video.
        stop();
        if(videoContainer==null || videoData==null) return;

        // The previous container may differ from the new one, so it is cleared to drop the old
        // surface view.
        if(this.videoContainer!=null)
            this.videoContainer.removeAllViews();

        mediaPlayer =new MediaPlayer();
        mediaPlayer.setLooping(true);
        mediaPlayer.setScreenOnWhilePlaying(false);

        try {mediaPlayer.setDataSource(context,videoData);
        // render to a Surface
        this.videoContainer =videoContainer;
        // our layout params
        ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

// A TextureView needs API 14; older devices fall back to a SurfaceView whose holder callback
// drives playback instead.
if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        videoTextureSurface = new TextureView(context);
        // register listener for callbacks
        videoTextureSurface.setLayoutParams(lp);
        videoTextureSurface.setSurfaceTextureListener(new VideoTextureSurfaceListener());
           // add to container
        this.videoContainer.addView(videoTextureSurface);
                    Log.d(tag, "View added to container");}
else{
    SurfaceView videoSurface= new SurfaceView(context);
    videoSurface.setLayoutParams(lp);
        // here we watch for the creation of the UI to play the video
        this.videoSurfaceListener =new VideoSurfaceListener();
        videoSurfaceHolder =videoSurface.getHolder();
        videoSurfaceHolder.addCallback(videoSurfaceListener);
    this.videoContainer.addView(videoSurface);

}
            // This is set only after the data source and view setup succeed. A throw inside the
            // try leaves it null, as stop() set it.
            plaingUri=videoData;
        }
        catch(Throwable t){Log.v(tag, "Exception", t);}
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void stop(){
        plaingUri=null;
        if(mediaPlayer !=null){
            mediaPlayer.release();
            mediaPlayer =null;
        }

        // Unhooking the callback keeps a later destroy of the old SurfaceView from calling stop()
        // on a newer session.
        if(videoSurfaceListener!=null && videoSurfaceHolder!=null)
          videoSurfaceHolder.removeCallback(videoSurfaceListener);

        videoSurfaceListener=null;
        videoSurfaceHolder=null;

        if(videoTextureSurface!=null) {
            // Clearing the listener keeps an old TextureView that is destroyed after a new play()
            // from releasing the new player.
            videoTextureSurface.setSurfaceTextureListener(null);
            videoTextureSurface = null;
        }
    }

    public Uri getPlayingUri(){return plaingUri;}

    private class VideoSurfaceListener implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // prepare() here is the synchronous MediaPlayer call, so it blocks the thread
            // delivering this callback until the source is ready.
            mediaPlayer.setDisplay(holder);
            try {
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
            catch(Throwable t){
                // A failed prepare or start leaves getPlayingUri() returning null.
                plaingUri=null;
                Log.v(tag, "Exception", t);
            }
            Log.d(tag, "Surface created");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
                // Once the surface is gone the player has nowhere to draw, so the whole session is
                // released.
                stop();
                Log.d(tag, "Surface destroyed");
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class VideoTextureSurfaceListener implements TextureView.SurfaceTextureListener {
        private Surface videoSurface;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // MediaPlayer.setSurface takes a Surface, so the SurfaceTexture is wrapped. The
            // wrapper is kept so it can be released on destroy.
            videoSurface = new Surface(surface);
            mediaPlayer.setSurface(videoSurface);
            try {
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
            catch(Throwable t){
                plaingUri=null;
                Log.v(tag, "Exception", t);
            }
            Log.d(tag, "Surface created");
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The player is released before its Surface so nothing is still drawing into it when
            // it goes away.
            stop();
            if (videoSurface != null) {
                videoSurface.release();
                videoSurface = null;
            }
            Log.d(tag, "Surface destroyed");
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    }


}
