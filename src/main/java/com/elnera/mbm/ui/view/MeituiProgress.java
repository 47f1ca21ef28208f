/*
 * Compound loading indicator that inflates an image and a label and starts the image's frame
 * animation in every constructor; setText changes the label afterwards.
 */
package com.elnera.mbm.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.mbm.R;

public class MeituiProgress extends LinearLayout {
    private TextView textView;

    public MeituiProgress(Context context) {
        super(context);
        init(context);
    }

    public MeituiProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MeituiProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added, so the layout's own root layout params are not
        // applied.
        View view = inflater.inflate(R.layout.meitu_progress_layout, null);
        addView(view);
        ImageView imageView = (ImageView) findViewById(R.id.progressImageView);
        this.textView = (TextView) findViewById(R.id.progressTextView);
        // The image's drawable must be an AnimationDrawable, or this cast throws during
        // construction.
        AnimationDrawable aad = (AnimationDrawable) imageView.getDrawable();
        aad.start();
    }

    public void setText(String result) {
        this.textView.setText(result);
    }
}
