/*
 * Narrows the download shadow's answers to what the app's queries ask for.
 */
package net.p4p.chest;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's download list. Robolectric 4.18.1's ShadowDownloadManager answers a query in a
 * cursor without isAfterLast and ignores the query's status filter; the system's list keeps both.
 * This one keeps to the filter and answers in a MatrixCursor with the columns the app reads.
 * robolectric.properties registers it for every run, the start included.
 */
@Implements(DownloadManager.class)
public class ShadowSystemDownloadManager extends ShadowDownloadManager {

	/**
	 * Only these five columns exist in the answer; any other column is missing from it.
	 */
	private static final String[] COLUMNS = { DownloadManager.COLUMN_URI, DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
			DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR };

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		// Android keeps the status filter in Query's private mStatusFlags, which stays null when
		// no filter was set.
		Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
		Cursor all = super.query(query);
		MatrixCursor result = new MatrixCursor(COLUMNS);
		for (boolean more = all.moveToFirst(); more; more = all.moveToNext()) {
			int status = all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS));
			// Status constants are single bits, so the filter is a mask: RUNNING|PAUSED (2|4 = 6)
			// keeps a row with status 2 and drops one with SUCCESSFUL (8).
			if (statusFlags == null || (statusFlags & status) != 0) {
				result.addRow(new Object[] { all.getString(all.getColumnIndex(DownloadManager.COLUMN_URI)),
						all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)), status,
						all.getLong(all.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
						all.getLong(all.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) });
			}
		}
		// The source cursor is closed because its rows have already been copied.
		all.close();
		return result;
	}

	@Resetter
	public static void reset() {
		ShadowDownloadManager.reset();
	}
}
