/*
 * Abstract base for dialogs made of side-by-side number pickers. In onCreate it prepares a
 * horizontal layout, weighted layout params for a left and a right picker, an AlertDialog builder
 * carrying the current title, and a black text color. A subclass implements onCreateDialog to add
 * its pickers to that layout, give the builder its view and buttons, and create the dialog. The
 * title is read only once, in onCreate, so setTitle must be called before that, for example from
 * onAttach.
 */
package com.galbetra.weddingplanner.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public abstract class BaseNumberPickerDialogFragment extends DialogFragment {
    private final String TAG = "BaseNumberPickerDialogFragment";

    protected LinearLayout numberPickerLayout;
    protected LinearLayout.LayoutParams layoutParamsLeft;
    protected LinearLayout.LayoutParams layoutParamsRight;
    protected AlertDialog.Builder builder;
    protected int color;
    protected String title;
    public boolean canExceedTwoHours = false;
    public boolean isLimitedToTwentyHours = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With wrap-content widths, spare width is split by weight 3 to 5, so the left picker gets
        // three eighths of it.
        layoutParamsLeft = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f
        );
        layoutParamsRight = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 5.0f
        );
        numberPickerLayout = new LinearLayout(getContext());
        numberPickerLayout.setOrientation(LinearLayout.HORIZONTAL);
        numberPickerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 17.0f
        ));

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.title);

        color = Color.BLACK;
    }

    @NonNull
    @Override
    public abstract Dialog onCreateDialog(Bundle savedInstanceState);

    public void setTitle(String title) {
        this.title = title;
    }
}
