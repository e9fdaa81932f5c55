/*
 * Dialog for choosing a reminder as an amount plus a type. The right picker lists the types, and
 * the left picker's range and labels depend on the chosen type and are rebuilt whenever it
 * changes. newInstance stores the listener and the starting selection, turning a starting minute
 * amount into its label index; on Done the left value is turned back into an amount and passed
 * with the type index to the listener. Type index 2 uses the minute labels, 0 and 1 have no
 * amount, and the rest are plain numbers.
 */
package com.galbetra.weddingplanner.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.galbetra.weddingplanner.AppConstants;
import com.galbetra.weddingplanner.fragments.BaseNumberPickerDialogFragment;

public class RepeatNumberPicker extends BaseNumberPickerDialogFragment {
    public interface OnRepeatNumberPickerListener{
        void onRepeatNumberPicked(int reminderValue, int reminderType);
    }
    /**
     * One placeholder label, so for types 0 and 1 the left wheel holds a single entry at index 0.
     */
    static final String[] blankStringArray = {"--"};
    OnRepeatNumberPickerListener onRepeatNumberPickerListener;
    String[] rightPickerDisplayedValues = AppConstants.displayReminderTypes;

    String[] minIntervalArray = AppConstants.displayMinutesReminder;
    /**
     * An index into minIntervalArray for type 2 and a plain amount for the other types.
     */
    int initialReminderValueOrIndex = 0;
    int initialReminderTypeIndex = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, where the base class copies the title into the builder.
        this.setTitle("Set Reminder");
    }

    public static RepeatNumberPicker newInstance(int initialValue, int initialType, OnRepeatNumberPickerListener onRepeatNumberPickerListener) {
        RepeatNumberPicker repeatNumberPicker = new RepeatNumberPicker();
        repeatNumberPicker.onRepeatNumberPickerListener = onRepeatNumberPickerListener;
        // This branch and case 2 in the pickers both use the minute labels, so the enum's ordinal
        // must be 2 for them to agree.
        if(initialType == AppConstants.ReminderType.minutes.ordinal()){
            for(int i = 0; i < AppConstants.displayMinutesReminder.length; i++){
                // If initialValue matches the label "30" at index i, i becomes the start; with no
                // match the start stays 0, and with repeated labels the last match wins.
                if(AppConstants.displayMinutesReminder[i].equals(Integer.toString(initialValue))){
                    repeatNumberPicker.initialReminderValueOrIndex = i;
                }
            }
        }
        else {
            repeatNumberPicker.initialReminderValueOrIndex = initialValue;
        }
        repeatNumberPicker.initialReminderTypeIndex = initialType;
        repeatNumberPicker.color = Color.BLACK;
        return repeatNumberPicker;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CustomNumberPicker numberPickerLeft = generateLeftPicker(initialReminderValueOrIndex, initialReminderTypeIndex);
        // The starting type index must lie within the range of the type labels.
        CustomNumberPicker numberPickerRight = new CustomNumberPicker(getContext(), 0, rightPickerDisplayedValues.length - 1, initialReminderTypeIndex, color, rightPickerDisplayedValues);

        // Blocking descendant focus keeps the inner text fields from taking focus, so values are
        // picked by scrolling rather than typed.
        numberPickerLeft.setDescendantFocusability(CustomNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPickerRight.setDescendantFocusability(CustomNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPickerLayout.addView(numberPickerLeft, layoutParamsLeft);
        numberPickerLayout.addView(numberPickerRight, layoutParamsRight);
        builder.setView(numberPickerLayout);

        // When the type changes, the left picker is reset and given that type's range and labels.
        // Displayed values are cleared for the numeric types so plain numbers show. Labels are set
        // only on a range they fit, as the wheel reads one label for each value in its range.
        numberPickerRight.setOnValueChangedListener((picker, oldVal, newVal) -> {
            switch (newVal) {
                case 0://none
                    numberPickerLeft.setValue(0);
                    numberPickerLeft.setMinValue(0);
                    numberPickerLeft.setMaxValue(RepeatNumberPicker.blankStringArray.length - 1);
                    numberPickerLeft.setDisplayedValues(RepeatNumberPicker.blankStringArray);
                    break;
                case 1://on day of event
                    numberPickerLeft.setValue(0);
                    numberPickerLeft.setMinValue(0);
                    numberPickerLeft.setMaxValue(RepeatNumberPicker.blankStringArray.length - 1);
                    numberPickerLeft.setDisplayedValues(RepeatNumberPicker.blankStringArray);
                    break;
                case 2: //minutes
                    numberPickerLeft.setValue(0);
                    numberPickerLeft.setDisplayedValues(null);
                    numberPickerLeft.setMinValue(0);
                    numberPickerLeft.setMaxValue(minIntervalArray.length - 1);
                    numberPickerLeft.setDisplayedValues(minIntervalArray);
                    break;
                case 3: //hours
                    // With wrapping off, setValue(0) is clamped to the old minimum, and raising
                    // the minimum to 1 then moves the value to 1, so each numeric type starts at
                    // 1.
                    numberPickerLeft.setValue(0);
                    numberPickerLeft.setDisplayedValues(null);
                    numberPickerLeft.setMinValue(1);
                    numberPickerLeft.setMaxValue(24);
                    break;
                case 4: //days
                    numberPickerLeft.setValue(0);
                    numberPickerLeft.setDisplayedValues(null);
                    numberPickerLeft.setMinValue(1);
                    numberPickerLeft.setMaxValue(100);
                    break;
                case 5://weeks
                    numberPickerLeft.setValue(0);
                    numberPickerLeft.setDisplayedValues(null);
                    numberPickerLeft.setMinValue(1);
                    numberPickerLeft.setMaxValue(10);
                    break;
                default: //months
                    numberPickerLeft.setValue(0);
                    numberPickerLeft.setDisplayedValues(null);
                    numberPickerLeft.setMinValue(1);
                    numberPickerLeft.setMaxValue(10);
                    break;
            }
        });

        builder.setPositiveButton("Done", (dialog, which) -> {
            int typeOfReminderValue = numberPickerRight.getValue();
            // For type 2 the left value is an index turned into the number its label reads, a
            // label "15" giving 15; a non-numeric label would throw NumberFormatException.
            int reminderValue = getLeftValueInteger(numberPickerLeft.getValue(), typeOfReminderValue);

            // The listener is set only by newInstance; without it this call throws
            // NullPointerException.
            onRepeatNumberPickerListener.onRepeatNumberPicked(reminderValue, typeOfReminderValue);

            this.dismiss();
        });

        // Cancel closes the dialog without calling the listener.
        this.builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        return builder.create();
    }

    CustomNumberPicker generateLeftPicker(int initialLeft, int initialRight){
        // Types 0 and 1 ignore initialLeft and start on the placeholder, type 2 treats it as a
        // label index, and the other types use it as the amount within their range.
        switch (initialRight){
            case 0: //None
                return new CustomNumberPicker(getContext(), 0, RepeatNumberPicker.blankStringArray.length-1, 0, color, RepeatNumberPicker.blankStringArray);
            case 1: //On day of event
                return new CustomNumberPicker(getContext(), 0, RepeatNumberPicker.blankStringArray.length-1, 0, color, RepeatNumberPicker.blankStringArray);
            case 2: //mins
                return new CustomNumberPicker(getContext(), 0, minIntervalArray.length-1, initialLeft, color, minIntervalArray);
            case 3: //hours
                return new CustomNumberPicker(getContext(), 1, 24, initialLeft, color);
            case 4: //days
                return new CustomNumberPicker(getContext(), 1, 100, initialLeft, color);
            case 5:
                return new CustomNumberPicker(getContext(), 1, 10, initialLeft, color);
            default:
                return new CustomNumberPicker(getContext(), 1, 10, initialLeft, color);
        }
    }

    /**
     * Turns the left picker's value into the amount reported: 0 for types 0 and 1, the label's
     * number for type 2, and the value itself otherwise, so type 3 with value 5 returns 5.
     */
    int getLeftValueInteger(int leftValue, int typeOfReminderValue) {
        switch (typeOfReminderValue) {
            case 0: //None
                return 0;
            case 1: //On day of event
                return 0;
            case 2: //mins
                return Integer.valueOf(minIntervalArray[leftValue]);
            default:
                return leftValue;
        }
    }
    /**
     * Builds the amount text with a trailing space, empty for types 0 and 1: type 3 with value 5
     * gives "5 ", and type 2 gives its label plus a space.
     */
    String getLeftDisplayString(int leftValue, int typeOfReminderValue){
        switch (typeOfReminderValue){
            case 0: //None
                return "";
            case 1: //On day of event
                return "";
            case 2: //mins
                return minIntervalArray[leftValue] + " ";
            default:
                return Integer.toString(leftValue) + " ";
        }
    }
}
