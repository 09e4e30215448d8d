package android.support.v7.app.c;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for a dialog builder that no package serves under this name: only the members the
 * screen calls, each handing on to the platform's AlertDialog.Builder.
 */
public class a_2 {
	private final AlertDialog.Builder builder;

	public a_2(Context context) {
		builder = new AlertDialog.Builder(context);
	}

	/** The dialog may be cancelled. */
	public a_2 a() {
		builder.setCancelable(true);
		return this;
	}

	/** The dialog's content view. */
	public a_2 a(View view) {
		builder.setView(view);
		return this;
	}

	/** The positive (OK) button. */
	public a_2 a(DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(android.R.string.ok, listener);
		return this;
	}

	/** The listener called when the dialog is cancelled. */
	public a_2 a(DialogInterface.OnCancelListener listener) {
		builder.setOnCancelListener(listener);
		return this;
	}

	/** The message. */
	public a_2 b(CharSequence message) {
		builder.setMessage(message);
		return this;
	}

	/** The negative (Cancel) button. */
	public a_2 b(DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(android.R.string.cancel, listener);
		return this;
	}

	/** Creates the dialog. */
	public AlertDialog b() {
		return builder.create();
	}
}
