/*
 * Shows ADAS key/value pairs in a list, each row a label beside an editable field, and collects
 * the edits for upload. setArrayData supplies the row order and a copy of the values. Each row's
 * text watcher writes edits back into the shared map, and getSData reads that map in row order to
 * build the joined string.
 */
package com.jalviria.vacronmoto.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The camera's ADAS parameters, one row per key with its value editable.
 */
public class ADASBaseAdapter extends BaseAdapter {
    private final Context context;
    private final HashMap<String, String> values = new HashMap<String, String>();
    private ArrayList<String> keys = new ArrayList<String>();

    public ADASBaseAdapter(Context context) {
        this.context = context;
    }

    public void setArrayData(HashMap<String, String> data, ArrayList<String> keys) {
        // The key list is kept by reference, so it sets the row order and count, while data is
        // copied into values so edits never reach the caller's map.
        this.keys = keys;
        values.clear();
        values.putAll(data);
    }

    /** The edited values as key=value pairs joined with "&amp;", in row order. */
    public String getSData() {
        StringBuilder data = new StringBuilder();
        for (String key : keys) {
            if (data.length() > 0) {
                data.append('&');
            }
            // A key absent from the map is written with the text null, e.g. keys [a, b] with only
            // a=1 give "a=1&b=null".
            data.append(key).append('=').append(values.get(key));
        }
        return data.toString();
    }

    public int getCount() {
        return keys.size();
    }

    public Object getItem(int position) {
        return keys.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final String key = keys.get(position);
        // A new row is built on every call and convertView is not reused, so each call attaches a
        // watcher to its own EditText only.
        LinearLayout row = new LinearLayout(context);
        TextView name = new TextView(context);
        name.setText(key);
        name.setTextColor(0xFF000000);
        EditText value = new EditText(context);
        value.setText(values.get(key));
        value.setTextColor(0xFF000000);
        value.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each edit stores the field's whole current text under this row's key, so getSData
            // sees changes without any save step.
            public void afterTextChanged(Editable s) {
                values.put(key, s.toString());
            }
        });
        // Zero width with equal weights splits the row in half between label and field.
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }
}
