/*
 * A FrameLayout that inflates the message_box layout into itself and hands out its message
 * TextView and close ImageView, so callers fill in the text and wire up closing themselves. The
 * static showMessage is separate from any instance: it only pops a short Toast on the given
 * activity.
 */
package com.solnevan.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnevan.android.R;

public class MessageBox extends FrameLayout {

    private TextView messageTextView;
    private ImageView closeButton;

    public static final int animDuration = 350;

    public MessageBox(Context context) {
        this(context, null);
    }

    public MessageBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates into this view, so the two lookups below search the freshly added children; it runs
     * from the three-argument constructor, which the other two constructors chain to.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.message_box, this);

        messageTextView = (TextView) findViewById(R.id.message_textView);
        closeButton = (ImageView) findViewById(R.id.close_button);
    }

    public TextView getMessageTextView() {
        return messageTextView;
    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    public static void showMessage(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
