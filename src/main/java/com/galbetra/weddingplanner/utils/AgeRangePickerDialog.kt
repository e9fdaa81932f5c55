package com.galbetra.weddingplanner.utils

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout

/**
 * Picker dialog offering four fixed age ranges; Done passes the chosen label string to mListener.
 */
class AgeRangePickerDialog: NumberPickerDialogFragment() {

    interface AgeListener {
        fun onFinishedPickingAge(ageString: String)
    }

    /**
     * The system recreates a shown dialog through the empty constructor, so the host sets the
     * listener again on the dialog it finds by tag.
     */
    lateinit var mListener: AgeListener

    // Set on every instance, including one the system recreates, since onCreate reads them.
    init {
        min = 0
        max = 3
        index = 0
        minTwo = 0
        maxTwo = 3
        indexTwo = 0
        title = "Pick an Age Range"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The four labels map to picker values 0 to 3, matching min 0 and max 3 set in init;
        // adding a label needs max raised to match.
        val ageList: List<String> = listOf("18 and under", "19 - 24", "25 - 35", "36+")
        val displayedValues = ageList.toTypedArray()
        val numberPicker = EasyNumberPicker(activity!!, min, max, index, displayedValues)
        mNumberPickerLayout.addView(
            numberPicker,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 17.0f)
        )
        builder.setView(mNumberPickerLayout)
        builder.setPositiveButton("Done") { _, _ ->
            val value = numberPicker.displayedValues[numberPicker.value]
            mListener.onFinishedPickingAge(value)
            dismiss()
        }

        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        return builder.create()
    }

    companion object {
        fun newInstance(listener: AgeListener): AgeRangePickerDialog {
            val numberPickerDialog = AgeRangePickerDialog()
            numberPickerDialog.mListener = listener
            return numberPickerDialog
        }
    }
}
