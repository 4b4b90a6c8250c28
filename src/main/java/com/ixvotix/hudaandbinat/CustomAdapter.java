/*
 * Binds an array of Browse items to list rows. The superclass keeps the array and answers getCount
 * and getItem, and getView fills the title, answer and day views of one row from one item. The day
 * gets a fixed prefix and a space, so day 2 reads as that prefix followed by 2.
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
 * Rows of past questions: the question, its answer and its day.
 */
public class CustomAdapter extends ArrayAdapter<Browse> {

    public CustomAdapter(Context context, Activity activity, Browse[] questions) {
        super(context, R.layout.browse_item, questions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list hands one back, else inflates a new one unattached,
        // since the list attaches it itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.browse_item, parent, false);
        Browse question = getItem(position);
        ((TextView) row.findViewById(R.id.title)).setText(question.getTitle());
        ((TextView) row.findViewById(R.id.qus)).setText(question.getAnswer());
        ((TextView) row.findViewById(R.id.day)).setText("اليوم " + question.getDay());
        return row;
    }
}
