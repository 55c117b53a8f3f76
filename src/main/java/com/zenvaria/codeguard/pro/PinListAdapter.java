/*
 * Fills pin_list_item rows with each PinEntry's title, code and note, applying the list text size
 * preference to every field and hiding the note when it is empty.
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

public final class PinListAdapter extends ArrayAdapter<PinEntry> {

    int layoutResId;

    public PinListAdapter(Context context, List<PinEntry> objects) {
    	super(context, R.layout.pin_list_item, objects);
    	layoutResId = R.layout.pin_list_item;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view;
        // New rows wrap the inflated layout in a RelativeLayout. Recycled rows are cast back, so
        // convertView must be a row this adapter made.
        if (convertView == null) {
            view = new RelativeLayout(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(layoutResId, view, true);            
        } else {
            view = (RelativeLayout) convertView;
        }
        PinEntry entry = getItem(position);
        TextView itemName = (TextView)view.findViewById(R.id.item_name);
		CgAppPreferencesActivity.applyListTextSize(itemName);
		itemName.setText(entry.title.value);
        TextView code = (TextView)view.findViewById(R.id.code);
		CgAppPreferencesActivity.applyListTextSize(code);
		code.setText(entry.code.value);
        TextView note = (TextView)view.findViewById(R.id.note);
		CgAppPreferencesActivity.applyListTextSize(note);
		note.setText(entry.note.value);
		int visibility;
		// Visibility is set both ways because a recycled row may carry the previous entry's
		// setting.
		if (entry.note.value.length() == 0) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}
		note.setVisibility(visibility);
        return view;
    }

}
