/*
 * Binds an array of Browse2 winners to list rows. The superclass keeps the array and answers
 * getCount and getItem, and getView fills the name, country and day views of one row. The day
 * carries the same fixed prefix as the question rows, so day 1 reads as that prefix followed by 1.
 */
package com.ixvotix.hudaandbinat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of winners: the name, the country and the day.
 */
public class CustomAdapter2 extends ArrayAdapter<Browse2> {

    public CustomAdapter2(Context context, Activity activity, Browse2[] winners) {
        super(context, R.layout.browse2_item, winners);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled as is; otherwise a new row is inflated without attaching it
        // to the parent, which the list does.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.browse2_item, parent, false);
        Browse2 winner = getItem(position);
        ((TextView) row.findViewById(R.id.name)).setText(winner.getName());
        ((TextView) row.findViewById(R.id.country)).setText(winner.getCountry());
        ((TextView) row.findViewById(R.id.day)).setText("اليوم " + winner.getDay());
        return row;
    }
}
