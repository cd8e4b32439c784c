/*
 * Builds a title-less dialog whose only content is an indeterminate ProgressBar; prepare attaches
 * the action for a user cancel.
 */
package net.p4p.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A cancelable dialog showing only a spinner.
 */
public class WaitingDialog extends Dialog {

	public WaitingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		setCancelable(true);
	}

	/**
	 * The Runnable runs when the user cancels the dialog.
	 */
	public void prepare(final Runnable onCancel) {
		// Replaces any listener set earlier. Only a cancel, such as the back key or cancel(),
		// calls it; dismiss() does not.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onCancel.run();
			}
		});
	}
}
