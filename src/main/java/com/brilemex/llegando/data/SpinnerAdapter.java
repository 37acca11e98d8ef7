package com.brilemex.llegando.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner rows with a hint. The hint is kept as the last entry and getCount() leaves it out, so
 * setSelection(getCount()) shows the hint while the drop-down lists only the data. Each row view
 * is tagged with its text. The layout must be a TextView.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int layout) {
        super(context, layout);
    }

    public void setData(List<String> data, String hint) {
        clear();
        addAll(data);
        add(hint);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count > 0 ? count - 1 : count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setTag(getItem(position));
        return view;
    }
}
