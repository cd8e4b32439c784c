/*
 * Handles the response to the photo upload, saving the new picture id on the workout and then
 * continuing the chain through finishListener.
 */
package net.p4p.facebook;

import android.content.Context;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;

import net.p4p.base.WaitingDialog;
import net.p4p.base.Workout;

import org.json.JSONObject;

public class UploadPictureCallback implements Request.Callback {

	public boolean isCanceled = false;
	public WaitingDialog wd;
	public Workout workout;
	public Context context;
	public Runnable finishListener;

	@Override
	public void onCompleted(Response response) {

		// The dialog is closed before the cancel check, so it closes whether or not the user
		// cancelled.
		wd.dismiss();
		if (!isCanceled) {

			GraphObject graph = response.getGraphObject();

			boolean success = false;

			try {
				JSONObject obj = graph.getInnerJSONObject();
				// A missing graph object or "id" field throws, and is caught and logged below.
				long id = obj.getLong("id");

				if (id != 0) {
					workout.setFacebookPictureId(context, id);
					success = true;
				}

			} catch (Throwable err) {
				Log.d(MyFacebookHelper.tag, "Upload Picture failed");
			}
			
			// On any failure the chain stops here and no dialog is shown.
			if (success && finishListener != null) {
				finishListener.run();
			}
		}

	}

}
