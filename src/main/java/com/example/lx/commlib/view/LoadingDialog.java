/*
 * A plain Dialog built entirely in code: a horizontal row with a spinner and a text view, with
 * cancel behaviour and an optional cancel listener taken from the constructor arguments.
 */
package com.example.lx.commlib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinner and one line of text.
 */
public class LoadingDialog extends Dialog {
    private TextView messageView;

    public LoadingDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside,
                         String message, DialogInterface.OnCancelListener cancelListener) {
        super(context);
        // The title feature must be dropped before setContentView below, as the platform refuses
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Sixteen density-independent pixels converted to device pixels; at density 2.0 this is
        // 32.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
        setMessage(message);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        setOnCancelListener(cancelListener);
    }

    public void setMessage(String message) {
        // Null shows an empty line, so the dialog can show the spinner alone.
        messageView.setText(message == null ? "" : message);
    }
}
