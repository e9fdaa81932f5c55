/*
 * Extends the platform time picker dialog so minutes move in fixed steps and hours can be bounded.
 * The parent gets a null listener and the caller's listener is kept here; on the positive button
 * onClick reports the hour and the minute spinner's index times the interval. Once attached to a
 * window, the inner hour, minute and AM/PM spinners are found by id, their ranges narrowed from
 * the bounds stored by the constructors, and change listeners raise the minute to minMinute
 * whenever the minimum hour is shown. updateTime and onClick rely on the picker found at attach
 * time.
 */
package com.galbetra.weddingplanner.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A TimePickerDialog with a minute interval and optional lower and upper hour bounds.
 */
public class LimitedTimePickerDialog extends TimePickerDialog {
    /**
     * Minute spinners hold an index, minute / interval. With an interval of 15, minute 30 is index
     * 2 and is reported as 2 * 15 = 30.
     */
    private int timePickerInterval = 1;
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener;

    private int min24Hour = 1;
    private int max24Hour = 24;
    private int minMinute = 0;

    private TimePicker mTimePicker;
    private NumberPicker amPmSpinner;
    private NumberPicker hourSpinner;
    private NumberPicker minuteSpinner;
    /**
     * Decides whether the AM/PM spinner starts at PM when the minimum hour lies in the morning.
     */
    private int initialHourOfDay = 0;

    public LimitedTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth, null, hourOfDay, minute, is24HourView);
        this.mTimeSetListener = callBack;
    }

    public LimitedTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, int timePickerInterval) {
        // The minute is passed as a spinner index: 45 with an interval of 15 becomes 3, 50 is
        // truncated to 3 as well, and an interval of 0 throws ArithmeticException.
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth, null, hourOfDay, minute / timePickerInterval, is24HourView);
        this.mTimeSetListener = callBack;
        this.timePickerInterval = timePickerInterval;
        this.initialHourOfDay = hourOfDay;
    }

    public LimitedTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int min24Hour, int max24Hour, int minMinute, int timePickerInterval) throws Exception {
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth, null, hourOfDay, minute / timePickerInterval, false);

        this.mTimeSetListener = callBack;

        // Make sure these values are within bounds
        if (min24Hour < 1) min24Hour = 1;
        if (max24Hour > 24) max24Hour = 24;
        if (minMinute < 0) minMinute = 0;
        if (minMinute > 60) minMinute = 59;

        this.min24Hour = min24Hour;
        this.minMinute = minMinute;

        this.max24Hour = max24Hour;
        this.initialHourOfDay = hourOfDay;

        this.timePickerInterval = timePickerInterval;

        // The check runs after clamping, so min 25 with max 30 turns max into 24 and throws, while
        // min 0 with max 30 becomes 1 and 24.
        if (min24Hour > max24Hour)
            throw new Exception("Min 24Hour is larger than Max 24hour, are you trying to break the custom picker?!");
    }

    public LimitedTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int min24Hour, int minMinute, int timePickerInterval) throws Exception {
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth, null, hourOfDay, minute / timePickerInterval, false);

        this.mTimeSetListener = callBack;

        // Make sure these values are within bounds
        if (min24Hour < 1) min24Hour = 1;
        if (minMinute < 0) minMinute = 0;
        if (minMinute > 60) minMinute = 59;

        this.min24Hour = min24Hour;
        this.minMinute = minMinute;
        // With the maximum fixed at 24, the check below only throws for a minimum above 24.
        this.max24Hour = 24;
        this.initialHourOfDay = hourOfDay;

        this.timePickerInterval = timePickerInterval;

        if (min24Hour > max24Hour)
            throw new Exception("Min 24Hour is larger than Max 24hour, are you trying to break the custom picker?!");
    }

    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        // mTimePicker is null until onAttachedToWindow has run, so calling this earlier throws
        // NullPointerException; the minute becomes an index, 30 with interval 15 giving 2.
        this.mTimePicker.setHour(hourOfDay);
        this.mTimePicker.setMinute(minuteOfHour / timePickerInterval);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_NEGATIVE:
                cancel();
                break;
            case BUTTON_POSITIVE:
                if (this.mTimeSetListener != null) {
                    // In the 24-hour view there is no AM/PM spinner, so no correction is made;
                    // with AM selected an hour above 12 is moved into the morning, 15 becoming 3.
                    if (amPmSpinner != null && amPmSpinner.getValue() == 0) {
                        if (this.mTimePicker.getHour() > 12)
                            this.mTimePicker.setHour(this.mTimePicker.getHour() - 12);
                    }

                    // The minute reported is the index times the interval: index 3 with interval
                    // 15 gives 45.
                    this.mTimeSetListener.onTimeSet(this.mTimePicker, this.mTimePicker.getHour(), this.mTimePicker.getMinute() * timePickerInterval);
                }
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // The picker and its child views are found through the platform's internal ids, looked
            // up by name in the system resources (newer platforms refuse reflection on them). If
            // any lookup fails, the exception is only printed and the limits and listeners are not
            // installed.
            Resources system = Resources.getSystem();
            // A zero id or a missing view gives null here, and the next call then throws into the
            // catch below.
            this.mTimePicker = this.findViewById(system.getIdentifier("timePicker", "id", "android"));
            // The minute spinner must exist before the hour listener below reads it, and
            // setupHourSpinner assigns hourSpinner before that listener is attached.
            setupMinuteSpinner(system);
            setupHourSpinner(system);

            hourSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // The hour spinner shows 12-hour values, so the minimum is converted first: 14
                    // becomes 2, and it is the minimum hour only in the minimum's half of the day.
                    int min12Hour = min24Hour > 12 ? min24Hour - 12 : min24Hour;
                    boolean isMinOnHour = newVal == min12Hour && (amPmSpinner == null || amPmSpinner.getValue() == (min24Hour > 11 ? 1 : 0));
                    // Only raises the minute: with min24Hour 14, minMinute 30 and interval 15,
                    // moving to 2 PM lifts a minute index below 2 up to 2, shown as 30.
                    if (isMinOnHour && minuteSpinner.getValue() < minMinute / timePickerInterval) {
                        minuteSpinner.setValue(minMinute / timePickerInterval);
                    }
                }
            });

            minuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int min12Hour = min24Hour > 12 ? min24Hour - 12 : min24Hour;

                    // Same test as for the hour wheel, run when the minute moves, so the minute
                    // cannot be scrolled below minMinute while the minimum hour is shown; setValue
                    // does not call this listener again.
                    boolean isMinOnHour = hourSpinner.getValue() == min12Hour && (amPmSpinner == null || amPmSpinner.getValue() == (min24Hour > 11 ? 1 : 0));
                    if (isMinOnHour && newVal < minMinute / timePickerInterval) {
                        minuteSpinner.setValue(minMinute / timePickerInterval);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupMinuteSpinner(Resources system) {
        minuteSpinner = mTimePicker.findViewById(system.getIdentifier("minute", "id", "android"));
        minuteSpinner.setMinValue(0);
        // The spinner holds indexes: interval 15 gives 0 to 3, labelled 00, 15, 30 and 45 by the
        // loop below.
        minuteSpinner.setMaxValue((60 / timePickerInterval) - 1);
        List<String> displayedValues = new ArrayList<>();
        for (int i = 0; i < 60; i += timePickerInterval) {
            displayedValues.add(String.format("%02d", i));
        }
        minuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
    }

    private void setupHourSpinner(Resources system) {
        hourSpinner = mTimePicker.findViewById(system.getIdentifier("hour", "id", "android"));
        if (mTimePicker.is24HourView()) {
            hourSpinner.setMinValue(min24Hour);
            hourSpinner.setMaxValue(max24Hour);
        } else {
            amPmSpinner = mTimePicker.findViewById(system.getIdentifier("amPm", "id", "android"));
            // A minimum from noon on rules out the morning: min 14 gives hours 2 to 11 in PM, and
            // min 12 gives 1 to max24Hour minus 12.
            if (min24Hour > 11) {
                amPmSpinner.setValue(1); // Start at PM (24h value > 12h)
                hourSpinner.setMinValue(min24Hour - 12 == 0 ? 1 : min24Hour - 12);
                hourSpinner.setMaxValue(min24Hour <= 12 ? max24Hour - 12 : 11);
                mTimePicker.setHour(hourSpinner.getValue() + 12);
            } else {
                amPmSpinner.setValue(initialHourOfDay > 11 ? 1 : 0); // Default to initial value
                hourSpinner.setMinValue(min24Hour);
                // Morning range: min 9 with max 18 gives 9 to 11, min 1 with max 18 gives 1 to 12,
                // and a max of 10 gives the minimum to 10.
                hourSpinner.setMaxValue(max24Hour <= 12 ? max24Hour : min24Hour == 1 ? 12 : 11);
            }

            amPmSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Switching halves reapplies that half's hour range, or flips the spinner back
                    // when the bounds exclude that half; setValue here does not call this listener
                    // again.
                    if (newVal == 0) { // AM
                        if (min24Hour > 11) // Can't jump to min
                            amPmSpinner.setValue(1);
                        else {
                            hourSpinner.setMinValue(min24Hour);
                            hourSpinner.setMaxValue(max24Hour <= 12 ? max24Hour : min24Hour == 1 ? 12 : 11);
                        }
                    } else { // PM
                        if (max24Hour < 12) // Can't jump
                            amPmSpinner.setValue(0);
                        else {
                            // PM range: min 14 with max 22 gives 2 to 11, and min 9 with max 18
                            // gives 1 to 6.
                            hourSpinner.setMinValue(min24Hour >= 12 ? min24Hour - 12 : 1);
                            hourSpinner.setMaxValue(min24Hour <= 12 ? max24Hour - 12 : 11);
                        }
                        mTimePicker.setHour(hourSpinner.getValue() + 12);
                    }
                }
            });
        }
    }
}
