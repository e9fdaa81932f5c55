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

    lateinit var mListener: AgeListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The four labels map to picker values 0 to 3, matching setMin(0) and setMax(3) in
        // newInstance; adding a label needs max raised to match.
        val ageList: List<String> = listOf("18 and under", "19 - 24", "24 - 35", "36+")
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
            numberPickerDialog.min = 0
            numberPickerDialog.max = 3
            numberPickerDialog.index = 0
            numberPickerDialog.minTwo = 0
            numberPickerDialog.maxTwo = 3
            numberPickerDialog.indexTwo = 0
            numberPickerDialog.mListener = listener
            numberPickerDialog.title = "Pick an Age Range"
            return numberPickerDialog
        }
    }
}
