// Stand-in for PinLockView's IndicatorDots: one dot per digit entered on the attached PinLockView.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {
    private static final int DOT_COLOR = 0xFF546E7A;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library's IndicatorDots, this stub reads no dot diameter, spacing or drawable
     * attributes; every dot is a fixed-colour 12dp circle.
     */
    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dotSize());
    }

    /**
     * Shows as many dots (child views) as digits entered.
     */
    void update(int count) {
        removeAllViews();
        int size = dotSize();
        for (int i = 0; i < count; i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(DOT_COLOR);
            View dot = new View(getContext());
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
    }

    private int dotSize() {
        return Math.round(12 * getResources().getDisplayMetrics().density);
    }
}
