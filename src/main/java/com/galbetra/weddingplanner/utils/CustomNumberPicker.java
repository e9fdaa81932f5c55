/*
 * NumberPicker whose constructors set the range, starting value, optional labels and text color,
 * then turn off wheel wrapping and always allow the over-scroll effect. The color goes both to the
 * wheel's drawing paint, read by reflection from a platform field, and to the inner EditText.
 */
package com.galbetra.weddingplanner.utils;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class CustomNumberPicker extends NumberPicker {
    public CustomNumberPicker(Context context, int min, int max, int initial, int color) {
        super(context);
        this.setMinValue(min);
        this.setMaxValue(max);
        this.setValue(initial);
        setNumberPickerTextColor(this, color);
        this.setWrapSelectorWheel(false);
        this.setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    public CustomNumberPicker(Context context, int min, int max, int initial, int color, String[] displayedValues){
        super(context);
        this.setMinValue(min);
        this.setMaxValue(max);
        this.setValue(initial);
        // Labels are looked up by value minus min, so the array needs one entry for each value
        // from min to max.
        this.setDisplayedValues(displayedValues);
        setNumberPickerTextColor(this, color);
        this.setWrapSelectorWheel(false);
        this.setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    private boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            // The EditText gets the color only if the paint field could be read first; any
            // reflection failure is swallowed and the next child tried, and false is returned with
            // the default colors left in place.
            if(child instanceof EditText){
                try{
                    Field selectorWheelPaintField = NumberPicker.class
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    // Redraws so the wheel is painted with the changed paint.
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                }
                catch(IllegalAccessException e){
                }
                catch(IllegalArgumentException e){
                }
            }
        }
        return false;
    }
}
