// Stand-in for Facebook SDK 3's Request and the Graph API server behind it. An uploaded photo gets a
// new id and a source URL, kept for the life of the process; a graph path lookup of a known id
// answers {"source": url}, of an unknown id the error code 100. Callbacks run on the main thread.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Request {

	public interface Callback {
		public void onCompleted(Response response);
	}

	private static final Map<String, String> photoSources = new HashMap<String, String>();
	private static long lastPhotoId = 100000;

	private final Response response;
	private final Callback callback;

	private Request(Response response, Callback callback) {
		this.response = response;
		this.callback = callback;
	}

	private static Response answer(String key, Object value) {
		return new Response(new GraphObject(new JSONObject(Collections.singletonMap(key, value))),
				null);
	}

	public static synchronized Request newUploadPhotoRequest(Session session, Bitmap image,
			Callback callback) {
		// session and image are ignored, and nothing is uploaded.
		long id = ++lastPhotoId;
		photoSources.put(String.valueOf(id), "https://photos.example.net/" + id + ".jpg");
		return new Request(answer("id", String.valueOf(id)), callback);
	}

	public static synchronized Request newGraphPathRequest(Session session, String graphPath,
			Callback callback) {
		String source = photoSources.get(graphPath.startsWith("/") ? graphPath.substring(1)
				: graphPath);
		if (source == null) {
			return new Request(new Response(null, new FacebookRequestError(100)), callback);
		}
		return new Request(answer("source", source), callback);
	}

	/**
	 * Returns nothing here; the SDK returns the RequestAsyncTask that runs the request.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}
}
