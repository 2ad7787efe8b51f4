/*
 * Provides a fixed two-entry selector. After the parent constructor has inflated the view and
 * applied the XML attributes, it builds a JSON array with ids M and F and their labels, using the
 * key names in effect at that point, and hands it to setData.
 */
package com.solnevan.android.view;

import android.content.Context;
import android.util.AttributeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitleGenderButton extends TitleExtendedButton {
    public TitleGenderButton(Context context) {
        this(context, null);
    }

    public TitleGenderButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleGenderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Neither entry has a sub-list, so both rows are plain leaves, selected with a single
        // click.
        JSONArray data = new JSONArray();
        JSONObject o = new JSONObject();
        try {
            o.put(getKeyId(), "M");
            o.put(getKeyValue(), "Male");
            data.put(o);
            o = new JSONObject();
            o.put(getKeyId(), "F");
            o.put(getKeyValue(), "Female");
            data.put(o);
            setData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
