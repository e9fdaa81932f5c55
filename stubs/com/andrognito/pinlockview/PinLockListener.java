// Stand-in for PinLockView's PinLockListener: what the keypad reports as the pin is typed.
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
