// Stand-in for Facebook SDK 3's WebDialog (the feed dialog shown in a web view when the Facebook
// app is missing). Nothing is posted: show() shows a plain dialog with the post's name and link.
package com.facebook.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.facebook.Session;

public class WebDialog extends Dialog {

	public Activity activity;

	private WebDialog(Context context, String name, String link) {
		super(context);
		setTitle(name);
		TextView text = new TextView(context);
		text.setText(link);
		setContentView(text);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private String link;
		private String name;

		/**
		 * session is ignored; the SDK's builder uses it to post as the signed-in user.
		 */
		public FeedDialogBuilder(Context context, Session session) {
			this.context = context;
		}

		public FeedDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public FeedDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, name, link);
		}
	}
}
