// Small replacement for the ShapeLoadingDialog library (com.mingle.widget), written from the app's callers.
package com.mingle.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A loading dialog: a spinner above a line of text. Views are built in code. */
public class ShapeLoadingDialog extends Dialog {
    private final TextView textView;

    public ShapeLoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        box.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, pad / 2, 0, 0);
        box.addView(textView);
        setContentView(box);
    }

    /** Safe from any thread: off the main thread the change is posted to it. */
    public void setLoadingText(final CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            textView.setText(text);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    textView.setText(text);
                }
            });
        }
    }
}
