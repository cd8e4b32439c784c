/*
 * Carries a tweet's title and link through an Intent as a Parcelable. When run, it posts them
 * through the shared TwitterUtils.
 */
package net.p4p.twitter;

import android.os.Parcel;
import android.os.Parcelable;

public class TwittPoster implements Runnable, Parcelable {

	private String title;
	private String link;
	
	public TwittPoster(String title, String link)
	{
		this.title = title;
		this.link = link;
	}
	
	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this same order, title then link.
		dest.writeString(title);
		dest.writeString(link);

		
	}
	
	public static final Parcelable.Creator<TwittPoster> CREATOR = new Parcelable.Creator<TwittPoster>() {

		@Override
		public TwittPoster[] newArray(int size) {
			return new TwittPoster[size];
		}

		@Override
		public TwittPoster createFromParcel(Parcel source) {
			
			
			 String title = source.readString();
			 String link = source.readString();
			 
			return new TwittPoster(title,link);
		}
	};

	
	@Override
	public void run() {
		
		// Shared.twitterUtils must be set before this runs, or a NullPointerException is thrown.
		Shared.twitterUtils.postTweet(title,link);
		
	}

}
