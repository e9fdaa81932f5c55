/*
 * Shows a bottom sheet of contact-source choices, phone contact, new contact and an optional
 * wedding contact, and each card calls the matching listener method and then dismisses the dialog.
 * The show overload with a listener must be used, because it stores the listener and the
 * wedding-contact flag that setupDialog reads when it builds the content. If the plain
 * show(manager, tag) is used instead, clickListener is never set and the first card tap throws.
 */
package com.galbetra.weddingplanner.fragments

import android.app.Dialog
import android.graphics.Color
import android.view.View
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galbetra.weddingplanner.R

class ContactOptionsBottomSheetFragment : BottomSheetDialogFragment() {
    lateinit var contentView: View
    var weddingContactVisible: Boolean = false
    lateinit var clickListener: ClickListener

    companion object {
        // javaClass here refers to the companion object itself
        val TAG: String = ContactOptionsBottomSheetFragment.javaClass.simpleName
    }

    interface ClickListener {
        fun phoneContactClick()
        fun newContactClick()
    }

    /**
     * Only a listener that also implements this sub-interface can react to the wedding-contact
     * card.
     */
    interface WeddingContactClickListener : ClickListener {
        fun weddingContactClick()
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        contentView = View.inflate(
            context, R.layout.bottom_sheet_dialog_contacts,
            null
        )

        contentView.findViewById<CardView>(R.id.phoneContactCardView).setOnClickListener {
            clickListener.phoneContactClick()
            dialog.dismiss()
        }
        contentView.findViewById<CardView>(R.id.newContactCardView).setOnClickListener {
            clickListener.newContactClick()
            dialog.dismiss()
        }
        // The wedding card is only made visible and wired here; when the flag is false its
        // visibility is left as the layout sets it.
        if (weddingContactVisible) {
            contentView.findViewById<CardView>(R.id.weddingContactCardView).visibility =
                View.VISIBLE

            contentView.findViewById<CardView>(R.id.weddingContactCardView).setOnClickListener {
                (clickListener as? WeddingContactClickListener)?.let {
                    it.weddingContactClick()
                    dialog.dismiss()
                }

            }

        }

        // The content must be set first, because the view only has the parent whose background is
        // cleared below once it is attached.
        dialog.setContentView(contentView)
        //setBackgroundColor(0) in order to apply corner radius
        (contentView.parent as View).setBackgroundColor(Color.TRANSPARENT)

    }


    fun show(
        manager: FragmentManager, tag: String?, clickListener: ClickListener,
        hasWeddingContact: Boolean = false
    ) {
        // The flag is only ever set to true, never back to false, so a reused instance keeps the
        // wedding card once it has been shown with it.
        if (hasWeddingContact) {
            weddingContactVisible = true
        }
        // The listener must be stored before super.show, because the dialog and its click handlers
        // are built only after show commits.
        this.clickListener = clickListener
        super.show(manager, tag)
    }
}
