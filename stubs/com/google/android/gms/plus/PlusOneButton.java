/*
 * Stand-in for Google Play services' +1 button (com.google.android.gms:play-services-plus), which is not
 * served here. Only what the legacy app uses: a button that, once initialized with a URL, hands its
 * listener an intent to view that URL when it is clicked.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * This stub is a plain Button labelled +1. The Play services class is a FrameLayout that draws its
 * own +1 widget.
 */
public class PlusOneButton extends Button {

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    public void initialize(final String url, final OnPlusOneClickListener listener) {
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
