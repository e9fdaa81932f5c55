/*
 * Shows an alert with an optional title and message and one OK button that cancels it. newInstance
 * stores both strings in the fragment arguments, and onCreateDialog reads them back from there.
 */
package com.galbetra.weddingplanner.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.galbetra.weddingplanner.R

class ErrorDialogFragment : DialogFragment() {

    companion object {

        val TITLE = "title"
        val MESSAGE = "message"

        fun newInstance(title: String?, message: String?): ErrorDialogFragment {
            val fragment = ErrorDialogFragment()
            val arguments = Bundle()
            arguments.putString(TITLE, title)
            arguments.putString(MESSAGE, message)
            // Passing the values through arguments lets them be restored when the system recreates
            // the fragment.
            fragment.setArguments(arguments)
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments?.getString(TITLE)
        val message = arguments?.getString(MESSAGE)

        val builder = AlertDialog.Builder(activity)

        // A null or empty title or message leaves that part out of the dialog.
        if (!title.isNullOrEmpty())
            builder.setTitle(title)

        if (!message.isNullOrEmpty())
            builder.setMessage(message)

        builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
            dialog.cancel()
        }

        return builder.create()
    }
}
