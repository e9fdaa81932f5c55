/*
 * Hosts the contact detail screen: a frame holds a main form fragment, role and category selection
 * fragments slide in on top of it, and a toolbar changes its buttons and title to match the
 * fragment shown. Button clicks, back presses in the role and category screens and most fragment
 * callbacks are relayed to a ContactsDetailPresenter. The presenter then calls the public methods
 * here to fill or read the fragments, switch the toolbar and show dialogs. Fragments are found
 * only by their tags, so each relay does nothing, or returns a default, when its fragment is not
 * attached. The presenter must be built in onCreate before any listener is set, and every finish
 * call runs a slide-down animation before the activity really closes.
 */
package com.galbetra.weddingplanner.activities

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.ContactsDetailRoleRecyclerAdapter
import com.galbetra.weddingplanner.fragments.CategorySelectionFragment
import com.galbetra.weddingplanner.fragments.ContactDetailMainFragment
import com.galbetra.weddingplanner.fragments.ContactDetailRoleFragment
import com.galbetra.weddingplanner.fragments.SelectionDialogFragment
import com.galbetra.weddingplanner.model.ContactRole
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.presenter.ContactsDetailPresenter
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog

import kotlinx.android.synthetic.main.activity_contacts_detail.*

class ContactsDetailActivity : AppCompatActivity(), CategorySelectionFragment.CategorySelectionInterface {

    // Tags under which each fragment is added. Every fragment lookup below goes through these, so
    // a fragment added under any other tag is never reached by the relays.
    companion object {
        const val MAIN_FRAGMENT = "MAIN_FRAGMENT"
        const val CATEGORY_SELECTION_FRAGMENT = "CATEGORY_SELECTION_FRAGMENT"
        const val ROLE_FRAGMENT = "ROLE_FRAGMENT"
    }

    // Set in onCreate before any listener is attached. The click listeners and the layout listener
    // all use it, and reading it before it is set throws UninitializedPropertyAccessException.
    lateinit var contactsDetailPresenter: ContactsDetailPresenter
    private lateinit var fadeOutAnimation: Animation
    var customContactRole: ContactRole? = null

    // Handles the delete sheet. Row 0 tells the presenter about the removal and then closes the
    // screen through the animated finish below; any other row does nothing here.
    private val deleteBottomSheetClickListener = object :
            FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            if (position == 0) {
                contactsDetailPresenter.notifyPresenterOfRemoveBottomSheetClick()
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // initFragment builds the fragments afresh, so none is restored from saved state: the new
        // role dialog would come back without its view and buttons.
        super.onCreate(null)
        setContentView(R.layout.activity_contacts_detail)
        // Built before initListeners because the toolbar buttons and the global layout listener
        // call into it as soon as they fire.
        contactsDetailPresenter = ContactsDetailPresenter(this)
        fadeOutAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_out_short)
        initListeners()
        initFragment()
        // Passing zero for both resources turns off the default window animation for this opening.
        overridePendingTransition(
            0,
            0
        )
    }

    private fun initListeners() {
        contactsMainCancelButton.setOnClickListener { contactsDetailPresenter.notifyPresenterOfCancelButtonClick() }
        contactsMainDoneButton.setOnClickListener { contactsDetailPresenter.notifyPresenterOfDoneButtonClick() }
        roleBackButton.setOnClickListener { contactsDetailPresenter.notifyPresenterOfRoleBackButtonClick() }
        roleAddButton.setOnClickListener { contactsDetailPresenter.notifyPresenterOfRoleAddButtonClick() }
        categoryBackButton.setOnClickListener { contactsDetailPresenter.notifyPresenterOfCategoryBackButtonClick() }
        // Registered on the decor view, so the presenter hears about every global layout pass of
        // the whole window while the listener stays registered, not only the first one.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    private fun initFragment() {
        // Children are clipped to the frame's outline, so fragments sliding in and out stay inside
        // the frame's shape.
        contactDetailFrameLayout.clipToOutline = true
        val fragment = ContactDetailMainFragment()
        val transaction = supportFragmentManager.beginTransaction()
        // A replace with no back stack entry makes the main fragment the base layer. The back
        // stack is empty while it is the only fragment shown, and the role and category fragments
        // are added above it.
        transaction.replace(R.id.contactDetailFrameLayout, fragment, MAIN_FRAGMENT)
        transaction.commit()
    }

    fun startRoleFragment() {
        // Added over the main fragment, which stays attached with its views and entered values.
        // The back stack entry is the one that animateAndFinishFragment pops later.
        val fragment = ContactDetailRoleFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
        transaction.add(R.id.contactDetailFrameLayout, fragment, ROLE_FRAGMENT)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun startCategorySelectionFragment() {
        // Same pattern as startRoleFragment, under the category tag.
        val fragment = CategorySelectionFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
        transaction.add(R.id.contactDetailFrameLayout, fragment, CATEGORY_SELECTION_FRAGMENT)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun getContactFromIntent(): WeddingContact? {
        // Null when the intent carries no parcel under this key, so the key must match the one the
        // starting screen used.
        return intent.getParcelableExtra("base model item")
    }

    fun getDetailMainFragment(): ContactDetailMainFragment? {
        // as? yields null both when no fragment has the tag and when the tagged fragment has
        // another type, and callers treat either case as absent.
        return supportFragmentManager.findFragmentByTag(MAIN_FRAGMENT) as? ContactDetailMainFragment
    }

    private fun getRoleFragment(): ContactDetailRoleFragment? {
        return supportFragmentManager.findFragmentByTag(ROLE_FRAGMENT) as? ContactDetailRoleFragment
    }

    private fun getCategorySelectionFragment(): CategorySelectionFragment? {
        return supportFragmentManager.findFragmentByTag(CATEGORY_SELECTION_FRAGMENT) as? CategorySelectionFragment
    }

    fun showKeyboardForEditText(editText: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboardForEditText(editText: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the view's window token, so the view must be attached to a window for the keyboard
        // to be hidden.
        inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    // Declared as a property, so it already exists when initListeners registers it during
    // onCreate. The lambda reads contactsDetailPresenter only when a layout pass happens, which is
    // after the presenter has been set.
    val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        contactsDetailPresenter.notifyOnRootLayoutDrawn()

    }

    // These relays add no logic and pass the role fragment's events to the presenter unchanged.
    fun notifyActivityOfRoleFragmentOnResume() {
        contactsDetailPresenter.notifyPresenterOfRoleFragmentOnResume()
    }

    fun notifyActivityOfRoleVendorsButtonClick() {
        contactsDetailPresenter.notifyPresenterOfRoleVendorsButtonClick()
    }

    fun notifyActivityOfRoleOthersButtonClick() {
        contactsDetailPresenter.notifyPresenterOfRoleOthersButtonClick()
    }

    fun notifyActivityOfRoleItemClick(list: List<ContactRole>, adapterPosition: Int, contactsDetailRoleRecyclerAdapter: ContactsDetailRoleRecyclerAdapter) {
        contactsDetailPresenter.notifyPresenterOfRoleItemClick(list, adapterPosition, contactsDetailRoleRecyclerAdapter)
    }

    fun notifyActivityOfListRequestForVendorsRecycler() {
        contactsDetailPresenter.notifyPresenterOfRoleVendorsListRequest()
    }

    fun notifyActivityOfListRequestForOthersRecycler() {
        contactsDetailPresenter.notifyPresenterOfRoleOthersListRequest()
    }

    // Push presenter data into the role fragment. Each call does nothing if the role fragment
    // cannot be found, for example after it has been removed.
    fun updateVendorsListInRoleFragment(list: List<ContactRole>) {
        getRoleFragment()?.updateModelListDataForVendorsAdapter(list)
    }

    fun updateOthersListInRoleFragment(list: List<ContactRole>) {
        getRoleFragment()?.updateModelListDataForOthersAdapter(list)
    }

    fun updateRoleButtonsInRoleFragment(index: Int) {
        getRoleFragment()?.updateButtons(index)
    }

    // Null when the role fragment is not found, which a caller has to tell apart from false.
    fun getIsInitializedFromRoleFragment(): Boolean? {
        return getRoleFragment()?.adapterInitialized
    }

    fun changeRoleViewPagerAdapterPositionInRoleFragment(index: Int) {
        getRoleFragment()?.changeAdapterPosition(index)
    }

    // Entry points the presenter uses to close the overlay fragments with their slide-out.
    fun finishRoleFragment() {
        animateAndFinishFragment()
    }

    fun finishCategoryFragment() {
        animateAndFinishCategoryFragment()
    }

    // Removes the category fragment with a slide to the right, then pops the back stack entry its
    // add pushed, so the system back button later finds none. If the fragment is not found, the
    // transaction is never committed and nothing happens.
    private fun animateAndFinishCategoryFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val categorySelectionFragment = getCategorySelectionFragment()
        categorySelectionFragment?.let {
            transaction.setCustomAnimations(0, R.anim.animator_slide_right, R.anim.animator_slide_from_left, 0)
            transaction.remove(categorySelectionFragment).commit()
            supportFragmentManager.popBackStack()
        }
    }

    // Same as animateAndFinishCategoryFragment, but for the role fragment: it slides right on
    // removal and then pops the entry that startRoleFragment pushed. Nothing happens if the
    // fragment is absent.
    private fun animateAndFinishFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val roleFragment = getRoleFragment()
        roleFragment?.let {
            transaction.setCustomAnimations(0, R.anim.animator_slide_right, R.anim.animator_slide_from_left, 0)
            transaction.remove(roleFragment).commit()
            supportFragmentManager.popBackStack()
        }
    }

    // Role is checked before category, so the role screen handles back if both are visible.
    // isVisible needs the fragment to be added, not hidden, and its view shown. In those two cases
    // the presenter decides what back does. Otherwise the default handling runs, and with an empty
    // back stack it closes the activity through the overridden finish below.
    override fun onBackPressed() {
        val roleFragment = getRoleFragment()
        val categoryFragment = getCategorySelectionFragment()
        if (roleFragment != null && roleFragment.isVisible) {
            contactsDetailPresenter.notifyPresenterOfBackPressedInRoleFragment()
        } else if (categoryFragment != null && categoryFragment.isVisible) {
            contactsDetailPresenter.notifyPresenterOfBackPressedInCategorySelectionFragment()
        } else {
            super.onBackPressed()
        }
    }

    // Calls the overridden finish, so the slide-down still plays.
    fun finishActivity() {
        finish()
    }

    // Slides the card out first and finishes the activity once the animation ends
    override fun finish() {
        // Every finish call lands here, including the delete sheet's and the default back
        // handling's. It only starts the slide, and the activity ends when the slide does.
        val slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        slideDownAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // A view animation puts the view back where it was once it ends, so the card is
                // hidden first to keep it from flashing back while the window closes.
                contactsDetailConstraintLayout.visibility = View.INVISIBLE
                actualFinish()
            }

            override fun onAnimationStart(animation: Animation?) {

            }

        })
        contactsDetailConstraintLayout.startAnimation(slideDownAnimation)

    }

    fun actualFinish() {
        // The real finish. The transition set right after it gives the screen below no enter
        // animation and fades this window out.
        super.finish()
        overridePendingTransition(0,
            R.anim.fade_out_short
        )
    }

    // Switches the toolbar to the role screen. Visible main or category buttons fade out over 200
    // ms. The role buttons fade in after a 140 ms delay, so the two fades overlap for the last 60
    // ms. The title fades out over the first 200 ms and back in from 200 ms to 400 ms, and its
    // text changes as that fade-in starts, at 200 ms.
    fun changeVisibilityAndAnimateForRoleFragmentAndSetTitleText() {
        val animationSet = mutableListOf<Animator>()
        // Only buttons showing now get a fade-out, and buttons that are already gone are left
        // alone.
        if (contactsMainCancelButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(contactsMainCancelButton, 0f, 200, View.GONE))
        }
        if (categoryBackButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(categoryBackButton, 0f, 200, View.GONE))
        }
        if (contactsMainDoneButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(contactsMainDoneButton, 0f, 200, View.GONE))
        }
        // With the 140 ms delay and 200 ms duration, each role button fades in from 140 ms to 340
        // ms.
        animationSet.add(generateFadeAnimation(roleBackButton, 1f, 200, View.VISIBLE).apply { startDelay = 140 })
        animationSet.add(generateFadeAnimation(roleAddButton, 1f, 200, View.VISIBLE).apply { startDelay = 140 })
        val fadeOutTitleAnimation = generateFadeAnimation(contactDetailToolbarTitleTextView, 0f, 200, View.INVISIBLE)
        fadeOutTitleAnimation.duration = 200
        animationSet.add(fadeOutTitleAnimation)
        // The fade-in target is INVISIBLE, so this animator never changes the title's visibility.
        // The title stays visible while its alpha goes back to 1. It starts once the fade-out has
        // ended, and the new text is set as it starts.
        animationSet.add (generateFadeAnimation(contactDetailToolbarTitleTextView, 1f, 200, View.INVISIBLE)
            .apply {
                duration = 200
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                        contactDetailToolbarTitleTextView.text = getString(R.string.contacts_role)
                    }

                })
                startDelay = 200
            })
        val animatorSet = AnimatorSet()
        // playTogether runs all fades on one clock, and only the start delays order them. The
        // fade-outs end at 200 ms and the title fade-in starts at 200 ms.
        animatorSet.playTogether(animationSet)
        animatorSet.start()
    }

    // Mirror of the role transition: it brings back Cancel and Done, and sets the default detail
    // title when the title fade-in starts.
    fun changeVisibilityAndAnimateForMainFragmentAndSetTitleText() {
        val animationSet = mutableListOf<Animator>()
        // Fades out whichever role or category controls are showing, so this transition works when
        // returning from either overlay.
        if (roleBackButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(roleBackButton, 0f, 200, View.GONE))
        }
        if (categoryBackButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(categoryBackButton, 0f, 200, View.GONE))
        }
        if (roleAddButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(roleAddButton, 0f, 200, View.GONE))
        }
        // Cancel and Done come back from 140 ms to 340 ms, the same timing the role buttons use.
        animationSet.add(generateFadeAnimation(contactsMainCancelButton, 1f, 200, View.VISIBLE).apply { startDelay = 140 })
        animationSet.add(generateFadeAnimation(contactsMainDoneButton, 1f, 200, View.VISIBLE).apply { startDelay = 140 })
        val fadeOutTitleAnimation = generateFadeAnimation(contactDetailToolbarTitleTextView, 0f, 200, View.INVISIBLE)
        fadeOutTitleAnimation.duration = 200
        animationSet.add(fadeOutTitleAnimation)
        animationSet.add (generateFadeAnimation(contactDetailToolbarTitleTextView, 1f, 200, View.INVISIBLE)
            .apply {
                duration = 200
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                        contactDetailToolbarTitleTextView.text = getString(R.string.contacts_detail_default_title)
                    }

                })
                startDelay = 200
            })
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animationSet)
        animatorSet.start()
    }

    // Mirror of the role transition for category selection: only the category back button is
    // shown, and the categories title is set when the title fade-in starts.
    fun changeVisibilityAndAnimateForCategoryFragmentAndSetTitleText() {
        val animationSet = mutableListOf<Animator>()
        // Fades out every other toolbar button that is showing, so only the category back button
        // remains.
        if (roleBackButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(roleBackButton, 0f, 200, View.GONE))
        }
        if (contactsMainDoneButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(contactsMainDoneButton, 0f, 200, View.GONE))
        }
        if (contactsMainCancelButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(contactsMainCancelButton, 0f, 200, View.GONE))
        }
        if (roleAddButton.visibility == View.VISIBLE) {
            animationSet.add(generateFadeAnimation(roleAddButton, 0f, 200, View.GONE))
        }
        // Only one button fades in here, from 140 ms to 340 ms.
        animationSet.add(generateFadeAnimation(categoryBackButton, 1f, 200, View.VISIBLE).apply { startDelay = 140 })
        val fadeOutTitleAnimation = generateFadeAnimation(contactDetailToolbarTitleTextView, 0f, 200, View.INVISIBLE)
        fadeOutTitleAnimation.duration = 200
        animationSet.add(fadeOutTitleAnimation)
        animationSet.add (generateFadeAnimation(contactDetailToolbarTitleTextView, 1f, 200, View.INVISIBLE)
            .apply {
                duration = 200
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                        contactDetailToolbarTitleTextView.text = getString(R.string.contacts_categories)
                    }

                })
                startDelay = 200
            })
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animationSet)
        animatorSet.start()
    }

    // Builds an alpha animator with a single value, so the start alpha is read from the view when
    // the animator starts. A button left at alpha 0 by an earlier fade-out fades in from 0.
    // Visibility is changed only for VISIBLE and GONE targets; any other target, such as
    // INVISIBLE, leaves it untouched.
    private fun generateFadeAnimation(view: View, finalAlpha: Float, duration: Long, finalVisibility: Int): ObjectAnimator {
        val objectAnimator = ObjectAnimator.ofFloat(view, "alpha", finalAlpha)
        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // GONE is applied only after the fade, so the view keeps its place and stays drawn
                // while it fades. A cancelled animator also receives onAnimationEnd, so GONE is
                // still applied in that case.
                if (finalVisibility == View.GONE) {
                    view.visibility = finalVisibility
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                // VISIBLE is applied at the start so the fade-in can be seen, because a GONE view
                // is not drawn at any alpha.
                if (finalVisibility == View.VISIBLE) {
                    view.visibility = finalVisibility
                }
            }

        })
        objectAnimator.duration = duration
        return objectAnimator
    }

    fun showNewRoleFragment(vendorType: Boolean) {
        // The dialog is created empty and then filled through its fields: button texts, title,
        // custom view and positive handler.
        val dialogFragment = SelectionDialogFragment.newInstance(null, null, null)
        dialogFragment.positiveButtonText = "Create"
        dialogFragment.negativeButtonText = getString(R.string.cancel)
        dialogFragment.title = getString(R.string.contacts_new_role_dialog_title)
        val customView = layoutInflater.inflate(R.layout.dialog_new_role, null, false)
        val editText = customView.findViewById<EditText>(R.id.newRoleEditText)
        dialogFragment.customView = customView
        // On the positive button, the presenter gets the EditText itself, its current text and the
        // vendorType passed by the caller, and then the dialog is cancelled.
        dialogFragment.customPosOnClick = DialogInterface.OnClickListener { dialogInterface, i ->
            contactsDetailPresenter.notifyPresenterOfNewRoleTitleSubmitted(editText, editText.text.toString(), vendorType)
            dialogInterface?.cancel()
        }
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY)
        dialogFragment.show(supportFragmentManager, "New Role Title")
    }

    // The OK button only cancels the dialog, and nothing else runs.
    fun showMissingNameDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(getString(R.string.contacts_name_missing_dialog_title))
        alertDialogBuilder.setMessage(getString(R.string.contacts_name_missing_dialog_message))
        val alertDialog = alertDialogBuilder.create()
        alertDialog.setButton(getString(R.string.ok)) { _, _ ->
            alertDialog.cancel()
        }
        alertDialog.show()
    }

    // Same as showMissingNameDialog, with the role strings.
    fun showMissingRoleDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(getString(R.string.contacts_role_missing_dialog_title))
        alertDialogBuilder.setMessage(getString(R.string.contacts_role_missing_dialog_message))
        val alertDialog = alertDialogBuilder.create()
        alertDialog.setButton(getString(R.string.ok)) { _, _ ->
            alertDialog.cancel()
        }
        alertDialog.show()
    }

    // Same as showMissingNameDialog, with the email strings.
    fun showInvalidEmailDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(getString(R.string.contacts_invalid_email_dialog_title))
        alertDialogBuilder.setMessage(getString(R.string.contacts_invalid_email_dialog_message))
        val alertDialog = alertDialogBuilder.create()
        alertDialog.setButton(getString(R.string.ok)) { _, _ ->
            alertDialog.cancel()
        }
        alertDialog.show()
    }

    // Default when the role fragment is absent: position 0.
    fun getRoleAdapterPosition() = getRoleFragment()?.adapterPosition ?: 0

    // When the role fragment is absent these return a fresh empty list, so changes to that list
    // reach no fragment.
    fun getRoleVendorAdapterList() = getRoleFragment()?.vendorAdapterList ?: mutableListOf<ContactRole>()

    fun getRoleOthersAdapterList() = getRoleFragment()?.othersAdapterList ?: mutableListOf<ContactRole>()

    // Writers into the main form. Each does nothing when the main fragment is not found.
    fun setTextAndTagForNameEditTextInMainFragment(fullName: String) {
        getDetailMainFragment()?.setTextAndTagForNameEditText(fullName)
    }

    fun setTextAndTagForRoleTextViewInMainFragment(contactRole: ContactRole?) {
        getDetailMainFragment()?.setTextAndTagForRoleTextView(contactRole)
    }

    fun setTextAndTagForPhoneEditTextInMainFragment(phone: String) {
        getDetailMainFragment()?.setTextAndTagForPhoneEditText(phone)
    }

    fun setTextAndTagForAddressEditTextInMainFragment(address: String) {
        getDetailMainFragment()?.setTextAndTagForAddressEditText(address)
    }

    fun setTextAndTagForEmailEditTextInMainFragment(email: String) {
        getDetailMainFragment()?.setTextAndTagForEmailEditText(email)
    }

    fun setTextAndTagForCategoriesEditTextInMainFragment(text: String, idList: List<String>) {
        getDetailMainFragment()?.setTextAndTagForCategoriesTextView(text, idList)
    }


    // Readers from the main form fall back to an empty string or list when the fragment is absent,
    // which looks the same as an empty field. Only the role getter returns null in that case.
    fun getTextFromNameEditTextInMainFragment() = getDetailMainFragment()?.getTextFromNameEditText() ?: ""

    fun getContactRoleFromRoleEditTextInMainFragment() = getDetailMainFragment()?.getContactRoleFromRoleTextView()

    fun getTextFromPhoneEditTextInMainFragment() = getDetailMainFragment()?.getTextFromPhoneEditText() ?: ""

    fun getTextFromAddressEditTextInMainFragment() = getDetailMainFragment()?.getTextFromAddressEditText() ?: ""

    fun getTextFromEmailEditTextInMainFragment() = getDetailMainFragment()?.getTextFromEmailEditText() ?: ""

    fun getCategoryIdListFromCategoriesEditTextInMainFragment() = getDetailMainFragment()?.getIdListFromCategoriesTextView() ?: mutableListOf<String>()

    // Category Selection Fragment Methods

    override fun notifyOfCategorySelection(weddingCategory: WeddingCategory, adapterPosition: Int) {
        // Passes the chosen category and the tapped adapter position to the presenter.
        contactsDetailPresenter.notifyPresenterOfCategorySelection(weddingCategory, adapterPosition)
    }

    override fun notifyOfCategorySelectionOnResume() {
        contactsDetailPresenter.notifyPresenterOfCategorySelectionOnResume()
    }

    override fun notifyOfCategorySelectionOnCreate() {
        // Gives the category fragment the contacts color state list, but only if it can already be
        // found by its tag when this callback runs.
        getCategorySelectionFragment()?.let {
            it.primaryColor = ContextCompat.getColorStateList(this, R.color.colorContacts)
        }
    }

    fun notifyActivityOfCategoryFragmentAdapterChange(position: Int) {
        // Does nothing if the category fragment is absent, like the list update below.
        getCategorySelectionFragment()?.let {
            it.notifyAdapterOfItemChange(position)
        }
    }

    fun setCategoryList(weddingCategoryList: MutableList<WeddingCategory>) {
        getCategorySelectionFragment()?.let {
            it.updateModelListDataForCategoryAdapter(weddingCategoryList)
        }
    }

    fun notifyActivityOfDeleteButtonClick() {
        contactsDetailPresenter.notifyPresenterOfDeleteButtonClick()
    }

    // The sheet's rows come from the presenter's bottomSheetArray, and
    // deleteBottomSheetClickListener acts only on row 0.
    fun showDeleteBottomSheet() {
        val bottomSheetDialog = FittedBottomSheetDialog(this)
        bottomSheetDialog.show(contactsDetailPresenter.bottomSheetArray, null, deleteBottomSheetClickListener)
    }

    fun hideDeleteButtonInMainFragment() {
        getDetailMainFragment()?.hideDeleteButton()
    }

    // Returns an empty list when the category fragment is absent.
    fun getCategoryAdapterListFromCategoryFragment(): List<WeddingCategory> = getCategorySelectionFragment()?.getAdapterList() ?: mutableListOf()

}
