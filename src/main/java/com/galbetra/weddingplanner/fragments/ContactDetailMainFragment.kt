/*
 * Shows one contact's fields and sends every tap and keyboard event to the ContactsDetailPresenter
 * held by the hosting ContactsDetailActivity; only the delete tap goes to the activity itself.
 * Data moves both ways through the views. The presenter pushes values in through the setTextAndTag
 * methods, which put each value in both the view's text and its tag, and reads them back through
 * the getters. Role and categories show only a name or text and keep the typed data, a ContactRole
 * or a list of ids, in the tag. Every setter and getter calls requireView(), so it works only
 * while the fragment's view exists. The presenter's first fill is started from onResume, which
 * runs after onCreateView.
 */
package com.galbetra.weddingplanner.fragments

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ContactsDetailActivity
import com.galbetra.weddingplanner.model.ContactRole
import com.galbetra.weddingplanner.presenter.ContactsDetailPresenter
import com.galbetra.weddingplanner.utils.ExtendedEditText

class ContactDetailMainFragment : Fragment() {

    /**
     * Both lateinit fields are assigned in onCreateView, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contactsDetailPresenter: ContactsDetailPresenter
    private lateinit var contactDetailActivity: ContactsDetailActivity

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_contact_detail_main, container, false)
        // The cast means this fragment can only be hosted by ContactsDetailActivity; any other
        // host throws ClassCastException. The presenter is read once here, so the activity must
        // have created it before this view is built.
        contactsDetailPresenter = (activity as ContactsDetailActivity).contactsDetailPresenter
        contactDetailActivity = (activity as ContactsDetailActivity)
        initListeners(view)
        return view
    }

    /**
     * Kept on the fragment instance and not in savedInstanceState, so a newly created instance of
     * this fragment starts false again and asks the presenter to fill the fields once more.
     */
    private var fieldsFilled = false

    /**
     * The presenter fills the fields from the contact on the first resume only, so what the user
     * has typed survives the app going to the background and coming back.
     */
    override fun onResume() {
        super.onResume()
        if (!fieldsFilled) contactsDetailPresenter.notifyPresenterOfMainFragmentOnResume()
        fieldsFilled = true
    }

    private fun initListeners(rootView: View) {
        // Delete goes to the activity rather than the presenter, unlike every other container tap
        // below.
        rootView.findViewById<ConstraintLayout>(R.id.deleteButton).setOnClickListener {
            contactDetailActivity.notifyActivityOfDeleteButtonClick()
        }

        rootView.findViewById<ConstraintLayout>(R.id.contactNameContainer).setOnClickListener {
            contactsDetailPresenter.notifyPresenterOfNameContainerClick()
        }

        rootView.findViewById<ConstraintLayout>(R.id.contactRoleContainer).setOnClickListener {
            contactsDetailPresenter.notifyPresenterOfRoleContainerClick()
        }

        rootView.findViewById<ConstraintLayout>(R.id.contactPhoneContainer).setOnClickListener {
            contactsDetailPresenter.notifyPresenterOfPhoneContainerClick()
        }

        rootView.findViewById<ConstraintLayout>(R.id.contactAddressContainer).setOnClickListener {
            contactsDetailPresenter.notifyPresenterOfAddressContainerClick()
        }

        rootView.findViewById<ConstraintLayout>(R.id.contactEmailContainer).setOnClickListener {
            contactsDetailPresenter.notifyPresenterOfEmailContainerClick()
        }

        rootView.findViewById<ConstraintLayout>(R.id.contactCategoriesContainer).setOnClickListener {
            contactsDetailPresenter.notifyPresenterOfCategoriesContainerClick()
        }

        // Only the back key triggers a call; other keys are ignored. The check uses the event's
        // key code, not the keyCode parameter. The presenter receives the screen's root
        // ConstraintLayout, looked up with requireView() when the key arrives, not the edit text.
        rootView.findViewById<ExtendedEditText>(R.id.contactsDetailNameEditText).setKeyImeChangeListener(
                object : ExtendedEditText.KeyImeChange {
                    override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                        if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                            contactsDetailPresenter.notifyPresenterOfBackPressedToCloseEditText(
                                    requireView().findViewById<ConstraintLayout>(R.id.contactsConstraintLayout))
                        }
                    }
                }
        )

        // Returning true for IME_ACTION_DONE marks the action as handled, so the keyboard's
        // default behaviour is skipped. Any other action returns false and is left to the system.
        // Unlike the back-key path, the edit text is passed along with the root layout.
        rootView.findViewById<ExtendedEditText>(R.id.contactsDetailNameEditText).setOnEditorActionListener{
            _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    contactsDetailPresenter.notifyPresenterOfIMEDoneClickToCloseEditText(
                            rootView.findViewById<ExtendedEditText>(R.id.contactsDetailNameEditText),
                            requireView().findViewById<ConstraintLayout>(R.id.contactsConstraintLayout))
                    true
                }
                else -> false
            }
        }

        // Phone, address and email repeat the same pair of back-key and Done listeners used for
        // the name, so a new text field needs both listeners added in the same way.
        rootView.findViewById<ExtendedEditText>(R.id.contactsDetailPhoneEditText).setKeyImeChangeListener(
                object : ExtendedEditText.KeyImeChange {
                    override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                        if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                            contactsDetailPresenter.notifyPresenterOfBackPressedToCloseEditText(
                                    requireView().findViewById<ConstraintLayout>(R.id.contactsConstraintLayout))
                        }
                    }
                }
        )

        rootView.findViewById<ExtendedEditText>(R.id.contactsDetailPhoneEditText).setOnEditorActionListener{
            _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    contactsDetailPresenter.notifyPresenterOfIMEDoneClickToCloseEditText(
                            rootView.findViewById<ExtendedEditText>(R.id.contactsDetailPhoneEditText),
                            requireView().findViewById<ConstraintLayout>(R.id.contactsConstraintLayout))
                    true
                }
                else -> false
            }
        }

        rootView.findViewById<ExtendedEditText>(R.id.contactsDetailAddressEditText).setKeyImeChangeListener(
                object : ExtendedEditText.KeyImeChange {
                    override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                        if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                            contactsDetailPresenter.notifyPresenterOfBackPressedToCloseEditText(
                                    requireView().findViewById<ConstraintLayout>(R.id.contactsConstraintLayout))
                        }
                    }
                }
        )

        rootView.findViewById<ExtendedEditText>(R.id.contactsDetailAddressEditText).setOnEditorActionListener{
            _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    contactsDetailPresenter.notifyPresenterOfIMEDoneClickToCloseEditText(
                            rootView.findViewById<ExtendedEditText>(R.id.contactsDetailAddressEditText),
                            requireView().findViewById<ConstraintLayout>(R.id.contactsConstraintLayout))
                    true
                }
                else -> false
            }
        }

        rootView.findViewById<ExtendedEditText>(R.id.contactsDetailEmailEditText).setKeyImeChangeListener(
                object : ExtendedEditText.KeyImeChange {
                    override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                        if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                            contactsDetailPresenter.notifyPresenterOfBackPressedToCloseEditText(
                                    requireView().findViewById<ConstraintLayout>(R.id.contactsConstraintLayout))
                        }
                    }
                }
        )

        rootView.findViewById<ExtendedEditText>(R.id.contactsDetailEmailEditText).setOnEditorActionListener{
            _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    contactsDetailPresenter.notifyPresenterOfIMEDoneClickToCloseEditText(
                            rootView.findViewById<ExtendedEditText>(R.id.contactsDetailEmailEditText),
                            requireView().findViewById<ConstraintLayout>(R.id.contactsConstraintLayout))
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The tag keeps the value last set here, while the text follows what the user types. Setting
     * "Ann" and then typing "Anna" leaves tag "Ann" and text "Anna".
     */
    fun setTextAndTagForNameEditText(text: String) {
        requireView().findViewById<ExtendedEditText>(R.id.contactsDetailNameEditText).setText(text)
        requireView().findViewById<ExtendedEditText>(R.id.contactsDetailNameEditText).tag = text
    }

    /**
     * A null role leaves both text and tag as they were, so getContactRoleFromRoleTextView() then
     * returns whatever role was stored before, or null if none ever was.
     */
    fun setTextAndTagForRoleTextView(role: ContactRole?) {
        role?.let {
            requireView().findViewById<TextView>(R.id.contactsDetailRoleTextView).text = it.roleName
            requireView().findViewById<TextView>(R.id.contactsDetailRoleTextView).tag = it
        }
    }

    fun setTextAndTagForPhoneEditText(text: String) {
        requireView().findViewById<ExtendedEditText>(R.id.contactsDetailPhoneEditText).setText(text)
        requireView().findViewById<ExtendedEditText>(R.id.contactsDetailPhoneEditText).tag = text
    }

    fun setTextAndTagForAddressEditText(text: String) {
        requireView().findViewById<ExtendedEditText>(R.id.contactsDetailAddressEditText).setText(text)
        requireView().findViewById<ExtendedEditText>(R.id.contactsDetailAddressEditText).tag = text
    }

    fun setTextAndTagForEmailEditText(text: String) {
        requireView().findViewById<ExtendedEditText>(R.id.contactsDetailEmailEditText).setText(text)
        requireView().findViewById<ExtendedEditText>(R.id.contactsDetailEmailEditText).tag = text
    }

    /**
     * The text is only for display; the ids travel in the tag and are read back by
     * getIdListFromCategoriesTextView().
     */
    fun setTextAndTagForCategoriesTextView(text: String, idList:  List<String>) {
        requireView().findViewById<TextView>(R.id.contactsDetailCategoriesTextView).text = text
        requireView().findViewById<TextView>(R.id.contactsDetailCategoriesTextView).tag = idList
    }

    /**
     * These getters read the live text, so they return the user's edits, not the value stored in
     * the tag.
     */
    fun getTextFromNameEditText(): String {
        return requireView().findViewById<ExtendedEditText>(R.id.contactsDetailNameEditText).text.toString()
    }

    /**
     * Returns null when no role has been set, because the tag is then null and the safe cast gives
     * null.
     */
    fun getContactRoleFromRoleTextView(): ContactRole? {
        // the contact role was set in the tag of the TextView by setTextAndTagForRoleTextView()
        return requireView().findViewById<TextView>(R.id.contactsDetailRoleTextView).tag as? ContactRole
    }

    fun getTextFromPhoneEditText(): String {
        return requireView().findViewById<ExtendedEditText>(R.id.contactsDetailPhoneEditText).text.toString()
    }

    fun getTextFromAddressEditText(): String {
        return requireView().findViewById<ExtendedEditText>(R.id.contactsDetailAddressEditText).text.toString()
    }

    fun getTextFromEmailEditText(): String {
        return requireView().findViewById<ExtendedEditText>(R.id.contactsDetailEmailEditText).text.toString()
    }

    /**
     * Returns an empty list when no ids were set. The safe cast checks only that the tag is a
     * list, not its element type. The list returned is the same object held in the tag, so
     * changing it also changes the stored ids.
     */
    fun getIdListFromCategoriesTextView(): MutableList<String> {
        // the id list was set in the tag of the TextView by setTextAndTagForCategoriesTextView()
        return (requireView().findViewById<TextView>(R.id.contactsDetailCategoriesTextView).tag as? MutableList<String>) ?: mutableListOf()
    }

    /**
     * GONE also removes the button's space from the layout, and nothing in this class makes it
     * visible again.
     */
    fun hideDeleteButton() {
        requireView().findViewById<ConstraintLayout>(R.id.deleteButton).visibility = View.GONE
    }
}
