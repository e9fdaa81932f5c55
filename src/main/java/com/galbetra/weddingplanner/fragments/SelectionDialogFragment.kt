package com.galbetra.weddingplanner.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import java.io.Serializable

/**
 * Dialog which allows the user to select one of the passed in
 * options, with an optional title, message, custom view and
 * positive and negative buttons.
 */
class SelectionDialogFragment : DialogFragment() {

    companion object {
        /**
         * Fields are assigned straight onto the instance rather than through an arguments Bundle,
         * so its host, ContactsDetailActivity, does not let the system recreate it.
         */
        fun newInstance(title: String?, itemSelectionArray: Array<String>?, selectionDialogInterface: SelectionDialogInterface?): SelectionDialogFragment {
            val dialog = SelectionDialogFragment()

            dialog.title = title
            dialog.itemSelectionArray = itemSelectionArray
            dialog.selectionDialogInterface = selectionDialogInterface

            return dialog
        }
    }

    // Declaration of variables.
    var title: String? = null
    var message: String? = null
    var customView: View? = null
    var positiveButtonText: String? = null
    var negativeButtonText: String? = null
    var itemSelectionArray: Array<String>? = null
    var selectionDialogInterface: SelectionDialogInterface? = null

    val defaultPosOnClick: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Uses cancel() rather than dismiss(), so the dialog's cancel handling runs as well.
            dialog?.cancel()
        }
    }
    var customPosOnClick: DialogInterface.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(this.activity)

        // Set the title of the dialog.
        if (title.isNullOrEmpty().not()) {
            builder.setTitle(title)
        }

        // Set the custom view of the dialog.
        customView?.let {
            builder.setView(it)
        }

        // Set the message of the dialog.
        if (message.isNullOrEmpty().not()) {
            builder.setMessage(message)
        }

        // Set the list items of options for the dialog.
        itemSelectionArray?.let {
            // which is the index into itemSelectionArray, and it is passed on unchanged as the
            // position.
            builder.setItems(it) { _, which ->
                selectionDialogInterface?.onClick(which)
            }
        }

        // Set the positive button.
        if (positiveButtonText.isNullOrEmpty().not()) {
            // customPosOnClick is used when it is set; otherwise the button falls back to
            // defaultPosOnClick, which only cancels.
            customPosOnClick?.let {
                builder.setPositiveButton(positiveButtonText, customPosOnClick)
            } ?: builder.setPositiveButton(positiveButtonText, defaultPosOnClick)
        }

        // Set the negative button.
        if (negativeButtonText.isNullOrEmpty().not()) {
            // The negative button always just cancels and never reaches selectionDialogInterface.
            builder.setNegativeButton(negativeButtonText) { dialog, _ ->
                dialog.cancel()
            }
        }

        // Return the created dialog.
        return builder.create()
    }

    /**
     * Interface for handling the user's choices so the corresponding
     * step can be taken based on the action.
     */
    interface SelectionDialogInterface: Serializable {

        /**
         * Callback for clicking an option from the dialog.
         *
         * @param position  Index of the option chosen.
         */
        fun onClick(position: Int)
    }

}
