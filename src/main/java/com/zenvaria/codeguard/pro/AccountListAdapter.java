/*
 * Binds each AccountEntry to a recycled list row: getView inflates the account_list_item layout
 * into a new RelativeLayout when no row is offered for reuse, applies the list text size from
 * CgAppPreferencesActivity to five text views, and fills title, login and password plus up to two
 * optional lines.
 */
package com.zenvaria.codeguard.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public final class AccountListAdapter extends ArrayAdapter<AccountEntry> {
	/**
	 * Kept so getView inflates the same layout that was passed to the superclass.
	 */
	int layoutResId;

	public AccountListAdapter(Context context, List<AccountEntry> items) {
		super(context, R.layout.account_list_item, items);

		layoutResId = R.layout.account_list_item;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout view;
		if (convertView == null) {
			view = new RelativeLayout(getContext());
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(layoutResId, view, true);
		} else {
			// A reused row is cast back to the RelativeLayout this method built for it.
			view = (RelativeLayout) convertView;
		}
		AccountEntry entry = getItem(position);

		TextView tv = (TextView) view.findViewById(R.id.item_name);
		CgAppPreferencesActivity.applyListTextSize(tv);
		tv.setText(entry.title.value);

		tv = (TextView) view.findViewById(R.id.user_id);
		CgAppPreferencesActivity.applyListTextSize(tv);
		tv.setText(entry.login.value);

		tv = (TextView) view.findViewById(R.id.password);
		CgAppPreferencesActivity.applyListTextSize(tv);
		tv.setText(entry.password.value);

		TextView tv3 = (TextView) view.findViewById(R.id.line3);
		CgAppPreferencesActivity.applyListTextSize(tv3);

		TextView tv4 = (TextView) view.findViewById(R.id.line4);
		CgAppPreferencesActivity.applyListTextSize(tv4);

		if (entry.notes.value.length() > 0) {
			tv3.setText(entry.notes.value);
			tv3.setVisibility(View.VISIBLE);
			if (entry.securityQuestion.value.length() > 0) {
				tv4.setText(entry.securityQuestion.value);
				tv4.setVisibility(View.VISIBLE);
			} else {
				tv4.setVisibility(View.GONE);
			}
		} else {
			if (entry.securityQuestion.value.length() > 0) {
				tv3.setText(entry.securityQuestion.value);
				tv3.setVisibility(View.VISIBLE);
			} else {
				tv3.setVisibility(View.GONE);
			}
			tv4.setVisibility(View.GONE);
		}	

		return view;
	}
}
