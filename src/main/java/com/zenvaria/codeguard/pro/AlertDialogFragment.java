/*
 * Shows a non-cancelable alert with a title, a message and three buttons, and reports the pressed
 * button to the host activity. show packs the texts into the fragment arguments, and onCreate and
 * onCreateDialog read them back. onClick then passes the fragment tag and the button code to the
 * activity's TextCallback, with an empty string as the text.
 */
package com.zenvaria.codeguard.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

public final class AlertDialogFragment extends DialogFragment implements
DialogInterface.OnClickListener {

	public static void show(final Activity activity, final String tag,
			final String title, final String message, final String positiveText,
			final String negativeText, final String neutralText) {
		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		DialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive_btn", positiveText);
		args.putString("negative_btn", negativeText);
		args.putString("neutral_btn", neutralText);
		// Stored as an argument so that onCreate reapplies it whenever the fragment is created
		// from these arguments.
		args.putBoolean("cancelable", false);
		frag.setArguments(args);
		frag.show(ft, tag);
	}

	/**
	 * All three buttons share onClick, so a which value that is neither positive nor neutral came
	 * from the negative button.
	 */
	public static boolean isPositiveButton(int which) {
		return which == DialogInterface.BUTTON_POSITIVE;
	}

	public static boolean isNeutralButton(int which) {
		return which == DialogInterface.BUTTON_NEUTRAL;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(getArguments().getBoolean("cancelable"));
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public void onClick(DialogInterface di, int id) {
		// The host activity must implement TextCallback or this cast throws; the tag given to show
		// tells apart several dialogs reporting to one activity.
		TextCallback act = (TextCallback) getActivity();
		act.onResult(getTag(), id, "");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle args = getArguments();

		return new AlertDialog.Builder(getActivity())
		.setTitle(args.getString("title"))
		.setMessage(args.getString("message"))
		.setPositiveButton(args.getString("positive_btn"), this)
		.setNegativeButton(args.getString("negative_btn"), this)
		.setNeutralButton(args.getString("neutral_btn"), this)
		.create();
	}
}
