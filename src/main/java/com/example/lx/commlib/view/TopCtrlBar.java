/*
 * A RelativeLayout built in code from three text views: a clickable "<" pinned left, a centred
 * title, and a clickable text pinned right. Both side clicks go to a single ITopBarClick that the
 * owner sets later. The title and the right text are filled through setters.
 */
package com.example.lx.commlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A title bar: a back button on the left, the title in the middle and a text button on the right.
 */
public class TopCtrlBar extends RelativeLayout {
    private final TextView leftView;
    private final TextView titleView;
    private final TextView rightView;
    /**
     * Stays null until setITopBarClick is called; both click listeners check it, so presses before
     * then do nothing.
     */
    private ITopBarClick iTopBarClick;

    public interface ITopBarClick {
        void onRightClick();

        void onLeftClick();
    }

    public TopCtrlBar(Context context) {
        // Construction from code reuses the XML constructor with no attributes.
        this(context, null);
    }

    public TopCtrlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Twelve dp in pixels, shared by both side buttons; at density 3.0 this is 36.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        leftView = new TextView(context);
        leftView.setText("<");
        leftView.setPadding(padding, padding, padding, padding);
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iTopBarClick != null) {
                    iTopBarClick.onLeftClick();
                }
            }
        });
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(leftView, leftParams);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centred on the whole bar rather than between the side buttons, so it stays centred
        // whatever their widths.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);

        // Starts with no text, so until setRText it is only its padding, yet it still takes
        // clicks.
        rightView = new TextView(context);
        rightView.setPadding(padding, padding, padding, padding);
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iTopBarClick != null) {
                    iTopBarClick.onRightClick();
                }
            }
        });
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightView, rightParams);
    }

    /**
     * Replaces any earlier listener; passing null turns off both side buttons.
     */
    public void setITopBarClick(ITopBarClick iTopBarClick) {
        this.iTopBarClick = iTopBarClick;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setRText(String text) {
        rightView.setText(text);
    }
}
