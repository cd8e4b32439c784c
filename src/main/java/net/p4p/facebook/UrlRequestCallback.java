/*
 * Handles the Graph query for a stored picture id: it passes the picture's "source" URL to
 * URLrecieveCallback. When Facebook reports error code 100, it clears the id so getPictureUrl
 * uploads the image again.
 */
package net.p4p.facebook;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import net.p4p.base.WaitingDialog;
import net.p4p.base.Workout;

import org.json.JSONObject;

public class UrlRequestCallback implements Request.Callback {

	public boolean isCanceled = false;
	public WaitingDialog wd;
	public Workout workout;
	public Context context;
	public URLrecieveCallback finishListener;
	public Session fbSession;

	public UrlRequestCallback(WaitingDialog wd, Workout workout,
			Context context, Session fbSession,
			URLrecieveCallback finishListener) {
		this.wd = wd;
		this.workout = workout;
		this.context = context;
		this.fbSession = fbSession;
		this.finishListener = finishListener;
	}

	@Override
	public void onCompleted(Response response) {

		// Closed before the cancel check, so it closes in every case.
		wd.dismiss();
		if (!isCanceled) {

			FacebookRequestError error = response.getError();

			if (error == null) {
				GraphObject graph = response.getGraphObject();
				String url = null;
				try {
					JSONObject json = graph.getInnerJSONObject();
					// A missing graph or "source" field throws and leaves url null, so onRecieve
					// is not called and sharing stops.
					url = json.getString("source");
				} catch (Throwable err) {

					Log.d(MyFacebookHelper.tag, "Error on recieving url");

				}
				if (url != null && finishListener != null) {
					finishListener.onRecieve(url);

				}

			} else if (error.getErrorCode() == 100 && finishListener != null) {
				// stored picture id is no longer valid, upload the picture again
				workout.setFacebookPictureId(context, 0);
				// With the id now 0, this call uploads a fresh image and then queries the new id.
				MyFacebookHelper.getPictureUrl(fbSession, workout, context,
						finishListener);
			} else {
				// Error code 100 with a null finishListener also ends here.
				Log.d(MyFacebookHelper.tag, "Error2 on recieving url");
			}

		}

	}

}
