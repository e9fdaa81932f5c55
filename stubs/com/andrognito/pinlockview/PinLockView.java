// Stand-in for PinLockView's PinLockView: a keypad of digit keys 0-9 and a delete key that reports the pin typed.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Buttons labelled "0".."9" and "Del". Each key press reports onPinChange; the pin becoming empty
 * reports onEmpty, and reaching PIN_LENGTH digits reports onComplete, after which digits are
 * ignored until resetPinLockView().
 */
public class PinLockView extends LinearLayout {
    /** The passcode screen sets no length, so the keypad's default applies. */
    private static final int PIN_LENGTH = 4;
    private static final String DELETE_KEY = "Del";

    private final StringBuilder pin = new StringBuilder();
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE_KEY};
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int column = 0; column < 3; column++) {
                String key = keys[row * 3 + column];
                View view = new View(context);
                if (!key.isEmpty()) {
                    Button button = new Button(context);
                    button.setText(key);
                    button.setOnClickListener(v -> onKey(key));
                    view = button;
                }
                line.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        indicatorDots.update(pin.length());
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the pin and the dots without telling the listener.
     */
    public void resetPinLockView() {
        pin.setLength(0);
        if (indicatorDots != null) {
            indicatorDots.update(0);
        }
    }

    private void onKey(String key) {
        if (key.equals(DELETE_KEY)) {
            if (pin.length() == 0) {
                return;
            }
            pin.deleteCharAt(pin.length() - 1);
        } else {
            if (pin.length() >= PIN_LENGTH) {
                return;
            }
            pin.append(key);
        }
        if (indicatorDots != null) {
            indicatorDots.update(pin.length());
        }
        if (listener == null) {
            return;
        }
        String current = pin.toString();
        listener.onPinChange(current.length(), current);
        if (current.isEmpty()) {
            listener.onEmpty();
        } else if (current.length() == PIN_LENGTH) {
            listener.onComplete(current);
        }
    }
}
