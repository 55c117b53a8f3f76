/*
 * Renders each ComboEntry as a list row whose layout holds both a PIN section and an account
 * section; getView shows only the section that matches the entry's type and fills it. Rows are
 * reused through convertView, so every call sets the visibility of both sections and every text
 * again instead of relying on what the view held before.
 */
package com.zenvaria.codeguard.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class ComboListAdapter extends ArrayAdapter<ComboEntry> {

    int layoutResId;

    public ComboListAdapter(Context context, List<ComboEntry> objects) {
    	super(context, R.layout.combo_list_item, objects);
    	layoutResId = R.layout.combo_list_item;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        // A new row is a LinearLayout with the item layout inflated into it, so the cast on reuse
        // expects convertView to come from this adapter.
        if (convertView == null) {
            view = new LinearLayout(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(layoutResId, view, true);
        } else {
            view = (LinearLayout) convertView;
        }
        ComboEntry entry = getItem(position);
        LinearLayout pinItem = (LinearLayout)view.findViewById(R.id.pin_code_item);
        LinearLayout accountItem = (LinearLayout)view.findViewById(R.id.account_item);
		ImageView img;
		TextView name;
		TextView primary;
		TextView secondary;
		String text;
        int imageId;
        
        // Any type other than TYPE_PIN is drawn as an account.
        if (entry.type == BaseEntry.TYPE_PIN) {
    		pinItem.setVisibility(View.VISIBLE);
    		accountItem.setVisibility(View.GONE);
			imageId = R.drawable.pin_grey;
			img = (ImageView)view.findViewById(R.id.pin_code_image);
    		name = (TextView)view.findViewById(R.id.pin_name);
    		primary = (TextView)view.findViewById(R.id.pin_code);
			CgAppPreferencesActivity.applyListTextSize(primary);
			text = entry.code;
        } else {
    		pinItem.setVisibility(View.GONE);
    		accountItem.setVisibility(View.VISIBLE);
				imageId = R.drawable.account_grey;
				img = (ImageView)view.findViewById(R.id.account_image);
        		name = (TextView)view.findViewById(R.id.account_name);
        		secondary = (TextView)view.findViewById(R.id.account_user_id);
				CgAppPreferencesActivity.applyListTextSize(secondary);
				// For an account, code holds the login and is shown as the user id, while the
				// password goes into the primary field.
				secondary.setText(entry.code);
        		primary = (TextView)view.findViewById(R.id.account_password);
				CgAppPreferencesActivity.applyListTextSize(primary);
				text = entry.password;
        }
		primary.setText(text);
		img.setImageResource(imageId);
		// Text size is applied on every bind, so rows that are reused pick up the current
		// preference.
		CgAppPreferencesActivity.applyListTextSize(name);
        name.setText(entry.title.value);

        return view;
    }

}
