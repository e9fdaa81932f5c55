/*
 * Hosts a category list fragment and one reusable detail fragment in the same frame layout, and
 * passes nearly every toolbar, fragment and adapter event to a CategoriesPresenter. The presenter
 * calls back into the notifyView* and start* methods to change what is shown. The two fragments
 * are swapped by hiding one and showing the other, so each keeps its state after it is first
 * added. Detail screens, pickers and external apps are opened from here, and their results come
 * back through onActivityResult and are routed to the presenter by request code. The
 * isBackButtonTransitionDone flag blocks new category clicks and repeated back presses until the
 * list has finished fading back in.
 */
package com.galbetra.weddingplanner.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.transition.Fade
import android.transition.Slide
import android.transition.Transition
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.fragments.CategoriesDetailMainFragment
import com.galbetra.weddingplanner.fragments.CategoriesListFragment
import com.galbetra.weddingplanner.fragments.ContactOptionsBottomSheetFragment
import com.galbetra.weddingplanner.interfaces.CategoriesDetailFragmentStateListener
import com.galbetra.weddingplanner.interfaces.CategoriesListListener
import com.galbetra.weddingplanner.interfaces.ContactsAdapterListener
import com.galbetra.weddingplanner.interfaces.NotesAdapterListener
import com.galbetra.weddingplanner.interfaces.ToDoAdapterListener
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model.WeddingNote
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.CategoriesRecyclerModel
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.presenter.CategoriesPresenter
import com.galbetra.weddingplanner.utils.SLUtils

/**
 * Each adapter and fragment-state callback is forwarded unchanged to the matching presenter
 * method, so UI decisions stay in the presenter.
 */
class CategoriesActivity : AppCompatActivity(), ToDoAdapterListener, NotesAdapterListener, ContactsAdapterListener, CategoriesDetailFragmentStateListener {

    var exitActivityAfterReturningFromRateMessageActivity = false
    /**
     * Starts true. notifyPresenterOnDetailBackClick sets it false, and only the fade-in listener
     * added in notifyViewResumeListFragment sets it true again. While it is false, category clicks
     * and further detail back presses are ignored.
     */
    var isBackButtonTransitionDone = true
    /**
     * Assigned in notifyViewInitializeListFragment. notifyViewResumeListFragment and
     * notifyViewSetListFragmentList throw UninitializedPropertyAccessException if the presenter
     * calls them before that.
     */
    lateinit var listFragment: CategoriesListFragment
    /**
     * Stays null until getDetailFragment first runs. After that the same instance is reused for
     * every category.
     */
    var detailMainFragment: CategoriesDetailMainFragment? = null
    /**
     * The fragment beginFragmentTransaction last showed or added. onBackPressed compares it with
     * detailMainFragment to tell which screen is visible.
     */
    var currentFrag: Fragment? = null
    var mustShowWeddingContacts = false
    lateinit var presenter: CategoriesPresenter

    /**
     * Attached to the detail fragment's slide-in transition. Only onTransitionEnd acts: it tells
     * the presenter the detail screen has finished arriving.
     */
    private val detailEnterTransitionListener: Transition.TransitionListener = object : Transition.TransitionListener {

        override fun onTransitionCancel(transition: Transition?) {

        }

        override fun onTransitionEnd(transition: Transition?) {
            presenter.notifyPresenterOnDetailFragmentEnterTransitionComplete()
        }

        override fun onTransitionPause(transition: Transition?) {

        }

        override fun onTransitionResume(transition: Transition?) {

        }

        override fun onTransitionStart(transition: Transition?) {

        }
    }

    /**
     * Passed to the list fragment, so list clicks and lifecycle events reach the presenter through
     * this activity.
     */
    private val categoriesListFragmentListener: CategoriesListListener = object: CategoriesListListener {
        override fun notifyViewListItemClicked(sharedElementView: View, weddingCategory: CategoriesRecyclerModel) {
            // A click made while the list is still fading back in is dropped, so a new detail
            // screen cannot start partway through the return.
            if (isBackButtonTransitionDone) {
                presenter.notifyPresenterOnCategoryClick(sharedElementView, weddingCategory)
            }
        }

        override fun notifyViewOnHiddenChanged() {
            presenter.notifyPresenterOnListFragmentHiddenChanged()
        }

        override fun notifyViewOnViewCreated() {
            presenter.notifyPresenterOnListFragmentViewCreated()
        }

        override fun getContext(): Context {
            return this@CategoriesActivity
        }
    }

    companion object {
        const val TRANSITION_IMAGE_VIEW_TAG = "detail:header:image"
        const val CATEGORY_MODEL = "CATEGORY_MODEL"

        /**
         * These codes tell results apart in onActivityResult. The rate-message result uses
         * AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS instead and is checked separately.
         */
        const val REQ_CODE_NOTE: Int = 0
        const val REQ_CODE_CONTACTS: Int = 1
        const val REQ_CODE_TODO: Int = 2
        const val REQ_CODE_PHONE_CONTACT: Int = 3
        const val REQ_CODE_WEDDING_CONTACT: Int = 4
    }

    override fun onBackPressed() {
        // With the detail screen visible, back goes through the gated detail-back path rather than
        // the fragment back stack. Otherwise the activity closes with its slide-out animation.
        if (currentFrag == detailMainFragment)
            notifyPresenterOnDetailBackClick()
        else
            this.finish()
    }

    override fun finish() {
        super.finish()
        // Must follow super.finish() to take effect: the screen underneath stays put while this
        // one slides out to the right.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The list and detail fragments are held in fields and built afresh below, so none is
        // restored from saved state: a restored one would lack its listener.
        super.onCreate(null)
        setContentView(R.layout.activity_categories)

        setupToolbar()
        setupClickListeners()

        presenter = CategoriesPresenter(this)
        presenter.notifyPresenterOnCreate()

        // Entry animation: this screen slides in from the right over a held previous screen.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_hold)

        // Runs once after the first layout pass, when views have measured sizes. It then removes
        // itself, so the presenter gets exactly one call.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                presenter.notifyPresenterOfOnGlobalLayout()
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        presenter.notifyPresenterOnResume()
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.categoriesToolbarBackButton).setOnClickListener {
            presenter.notifyPresenterBackClick()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.categoriesToolbar))
        supportActionBar?.title = ""

        // The action bar title is blanked above, and the activity title is shown in the custom
        // toolbar TextView instead.
        findViewById<TextView>(R.id.categoriesTitleTextView).text = title
    }

    fun notifyViewStartRateAppActivity() {
        // The result returns through onActivityResult and is forwarded whatever its resultCode.
        startActivityForResult(Intent(this, RateMessageActivity::class.java), AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS)
    }

    /**  ----------------------------------------------------------------------------------------------------------------
     *                                                       LIST
     *    ---------------------------------------------------------------------------------------------------------------- */


    fun notifyViewInitializeListFragment() {
        listFragment = CategoriesListFragment.newInstance(categoriesListFragmentListener)
        // The list fades out whenever it is hidden behind the detail fragment.
        listFragment.exitTransition = Fade(Fade.MODE_OUT)

        beginFragmentTransaction(listFragment, CategoriesListFragment::class.java.simpleName)
    }

    fun notifyViewStartDetailFragment() {
        // Uses the field rather than getDetailFragment. If the presenter has not yet created the
        // detail fragment through one of the setters below, no transition is set, and
        // beginFragmentTransaction only has something to show if the tag is already registered.
        // The detail slides up from the bottom over 450 ms with a slight overshoot.
        detailMainFragment?.enterTransition = Slide(Gravity.BOTTOM)
                .setInterpolator(OvershootInterpolator(0.3f))
                .setDuration(450)
                .addListener(detailEnterTransitionListener)

        beginFragmentTransaction(detailMainFragment, CategoriesDetailMainFragment::class.java.simpleName)
    }

    fun notifyViewSetStatusBarColor(colorId: Int?) {
        // The window must draw system bar backgrounds and must not be translucent for
        // statusBarColor to be applied.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // A null colorId restores the theme's colorPrimaryDark; otherwise the color resource is
        // resolved for this context.
        window.statusBarColor = if (colorId == null) getOriginalStatusBarColor() else ContextCompat.getColor(this, colorId)
    }

    private fun getOriginalStatusBarColor(): Int {
        val typedValue = TypedValue()
        // resolveRefs is true, so data holds the final color value instead of a reference to
        // another resource.
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true)
        return typedValue.data
    }

    fun notifyViewSetDetailMainFragmentCategory(weddingCategory: WeddingCategory?) {
        // Like the setters below, this goes through getDetailFragment, so the first call creates
        // the detail fragment.
        getDetailFragment()?.weddingCategory = weddingCategory
    }

    fun notifyViewSetDetailMainFragmentColor(colorId: Int) {
        getDetailFragment()?.colorId = colorId
    }

    fun notifyViewSetDetailMainFragmentDrawable(drawableName: String) {
        getDetailFragment()?.drawableName = drawableName
    }

    fun notifyViewGetCurrentWeddingCategoryColor(): Int? {
        return getDetailFragment()?.colorId
    }

    fun getDetailFragment(): CategoriesDetailMainFragment? {
        // Lazily creates the fragment with this activity as its listener. Every later call returns
        // the same instance.
        detailMainFragment = if (detailMainFragment == null) {
            CategoriesDetailMainFragment.newInstance(this)
        } else detailMainFragment

        return detailMainFragment
    }

    fun notifyViewResumeListFragment() {
        // The fade-in end is what re-enables clicks and back presses after a detail-to-list
        // return.
        listFragment.enterTransition = Fade(Fade.MODE_IN).addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition?) {}
            override fun onTransitionCancel(transition: Transition?) {}
            override fun onTransitionPause(transition: Transition?) {}
            override fun onTransitionResume(transition: Transition?) {}
            override fun onTransitionEnd(transition: Transition?) {
                isBackButtonTransitionDone = true
            }
        })
        // With overlap disabled, the list waits for the detail's exit to finish before fading in,
        // so the two screens do not animate together.
        listFragment.allowReturnTransitionOverlap = false
        listFragment.allowEnterTransitionOverlap = false

        beginFragmentTransaction(listFragment, CategoriesListFragment::class.java.simpleName)
    }

    /**  ----------------------------------------------------------------------------------------------------------------
     *                                                       TRANSITIONS
     *    ---------------------------------------------------------------------------------------------------------------- */

    private fun beginFragmentTransaction(frag: Fragment?, tag: String) {
        // If a fragment with this tag is already in the manager and something is showing, it is
        // reused and the frag argument is ignored. Otherwise frag is added under the tag. For
        // example, the first list call adds the list, and the first category click adds the detail
        // and hides the list. After a back press, resuming the list finds its tag and swaps
        // visibility, and the next category click reuses the tagged detail.
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment != null && currentFrag != null) {
            supportFragmentManager.beginTransaction()
                    .show(fragment)
                    .hide(currentFrag!!)
                    .commit()
            // currentFrag changes immediately, even though commit() applies the transaction
            // asynchronously.
            currentFrag = fragment
        } else {
            // A null frag with no registered tag leaves the screen and currentFrag unchanged.
            frag?.let { newFragment ->
                val fragToHide = currentFrag
                supportFragmentManager.beginTransaction()
                        .addToBackStack(tag)
                        .add(R.id.categoriesFragmentFrameLayout, newFragment, tag)
                        .run {
                            // The previous fragment is hidden rather than removed, so it keeps its
                            // views and state for a later show().
                            fragToHide?.let { previousFragment -> hide(previousFragment) }
                            commit()
                        }
                currentFrag = newFragment
            }
        }
    }


    /**  ----------------------------------------------------------------------------------------------------------------
     *                                                       CALLBACKS
     *    ---------------------------------------------------------------------------------------------------------------- */

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults means the request was interrupted, so isNotEmpty is checked as
        // well. After a grant, the contact picker is opened again.
        val allPermissionsGranted = SLUtils.wasAllPermissionsGranted(grantResults)
        when (requestCode) {
            PermissionManager.CONTACT_PERMISSION_RESULT_CODE -> {
                if (grantResults.isNotEmpty() && allPermissionsGranted) {
                    startSystemContactIntent()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results are routed. Cancelled detail or picker screens change nothing.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Returning from a detail screen reuses the same presenter calls the tab fragments
                // make when their views are created, so the matching list is reloaded the same
                // way.
                REQ_CODE_CONTACTS -> {
                    presenter.notifyPresenterOfOnContactsFragmentCreated()
                }
                REQ_CODE_NOTE -> {
                    presenter.notifyPresenterOfOnNotesFragmentCreated()
                }
                REQ_CODE_TODO -> {
                    presenter.notifyPresenterOfOnTodoFragmentCreated()
                }
                REQ_CODE_PHONE_CONTACT -> {
                    // For the ACTION_PICK request, data carries the chosen contact's URI. It is
                    // passed on as received, even if null.
                    presenter.notifyPresenterOfPhoneContactResult(data)
                }
                REQ_CODE_WEDDING_CONTACT -> {
                    presenter.notifyPresenterOfWeddingContactResult()
                }
            }
        }

        // Checked outside the RESULT_OK block, so the presenter also sees cancelled or custom
        // result codes from the rate screen.
        if (requestCode == AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS) {
            presenter.notifyPresenterOfRateMessageActivityResults(resultCode)
        }
    }

    /** Called to start the todo detail activity.
     * */
    fun startTodoDetailActivity(entryData: WeddingTodo?) {
        val intent = Intent(this, TodoDetailActivity::class.java).apply {
            putExtra(TodoDetailActivity.TODO_DETAIL_ENTRY_DATA, entryData)
            if (entryData?._id?.isEmpty() == true) {
                putExtra("eventtype", AppConstants.EventType.newEvent.value)
            } else {
                putExtra("eventtype", AppConstants.EventType.editEvent.value)
            }
        }
        startActivityForResult(intent, REQ_CODE_TODO)
    }

    fun notifyPresenterOnDetailBackClick() {
        if (isBackButtonTransitionDone) {
            isBackButtonTransitionDone = false
            presenter.notifyPresenterDetailBackClicked()
        }
    }

    fun notifyViewRefreshTodoPercentage() {
        detailMainFragment?.notifyTodoFragmentRefreshProgress()
    }

    override fun notifyPresenterOfToDoCompleteClick(todo: WeddingTodo?, isChecked: Boolean) {
        presenter.notifyPresenterOfToDoCompleteClick(todo, isChecked)
    }

    override fun notifyPresenterOfEditToDoClick(todo: WeddingTodo?) {
        presenter.notifyPresenterOfEditToDoClick(todo)
    }

    override fun notifyActivityOnViewCreatedForTodo() {
        presenter.notifyPresenterOfOnTodoFragmentCreated()
    }

    override fun notifyActivityAddTodoClicked() {
        presenter.notifyPresenterAddTodoClicked()
    }

    /** Called to start the note detail activity.
     * */
    fun startNotesDetailActivity(entryData: WeddingNote?, weddingCategory: WeddingCategory?) {
        // NoteDetailActivity receives the note under "NOTE_MODEL" and the category under
        // CATEGORY_MODEL.
        val intent = Intent(this, NoteDetailActivity::class.java)
                .putExtra("NOTE_MODEL", entryData)
                .putExtra(CATEGORY_MODEL, weddingCategory)
        startActivityForResult(intent, REQ_CODE_NOTE)
    }

    override fun notifyActivityOnViewCreatedForNotes() {
        presenter.notifyPresenterOfOnNotesFragmentCreated()
    }

    override fun notifyActivityAddNotesClicked() {
        presenter.notifyPresenterAddNotesClicked()
    }

    /** Called to start the contact detail activity.
     * */
    fun startContactsDetailActivity(entryData: WeddingContact?) {
        val intent = Intent(this, ContactsDetailActivity::class.java)
                .putExtra("base model item", entryData)
        startActivityForResult(intent, REQ_CODE_CONTACTS)
    }

    override fun notifyPresenterOfEditNotesClick(notes: WeddingNote?) {
        presenter.notifyPresenterOfEditNotesClick(notes)
    }

    fun startMapIntent(query: String) {
        // The query is encoded, so characters such as '&' or '#' in an address stay in the q
        // parameter.
        val addressUri = Uri.parse("geo:0,0?q=${Uri.encode(query)}")

        Intent(Intent.ACTION_VIEW, addressUri).run {
            // The intent is limited to the Google Maps package. resolveActivity returns null when
            // Maps is not installed, and a toast is shown instead.
            setPackage("com.google.android.apps.maps")
            if (resolveActivity(packageManager) != null) {
                startActivity(this)
            } else {
                Toast.makeText(this@CategoriesActivity, "Please install Google Maps to use this feature.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun startEmailIntent(emailAddress: String) {
        // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps. The recipient goes
        // in EXTRA_EMAIL as a one-item array.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
        this.startActivity(Intent.createChooser(intent, "Send mail..."))
    }

    fun startPhoneIntent(phoneNumber: String) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        startActivity(Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$phoneNumber")
        })
    }

    fun startMessageIntent(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("sms:$phoneNumber")
        // If no app handles sms:, nothing happens and the user gets no feedback.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /** Called to start an intent to allow the user to pick a contact from the system's contact database*/
    fun startSystemContactIntent() {
        // Without permission, a request is made. Its answer arrives in onRequestPermissionsResult,
        // which calls this method again once access is granted.
        if (PermissionManager.checkContactPermission(applicationContext)) {
            startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQ_CODE_PHONE_CONTACT)
        } else {
            // Permission is not granted
            PermissionManager.requestContactPermission(this, PermissionManager.CONTACT_PERMISSION_RESULT_CODE)
        }
    }

    override fun notifyActivityOnViewCreatedForContacts() {
        presenter.notifyPresenterOfOnContactsFragmentCreated()
    }

    override fun notifyActivityAddContactsClicked() {
        presenter.notifyPresenterAddContactsClicked()
    }

    override fun notifyPresenterOfContactClick(item: ContactDataInterface) {
        presenter.notifyPresenterOfContactClicked(item)
    }

    override fun notifyPresenterOfMapButtonClick(item: ContactDataInterface) {
        presenter.notifyPresenterOfMapButtonClick(item)
    }

    override fun notifyPresenterOfEmailButtonClick(item: ContactDataInterface) {
        presenter.notifyPresenterOfEmailButtonClick(item)
    }

    override fun notifyPresenterOfPhoneButtonClick(item: ContactDataInterface) {
        presenter.notifyPresenterOfPhoneButtonClick(item)
    }

    override fun notifyPresenterOfChatButtonClick(item: ContactDataInterface) {
        presenter.notifyPresenterOfChatButtonClick(item)
    }

    override fun notifyPresenterOfRoleItemClick(item: ContactDataInterface) {
        presenter.notifyPresenterOfRoleItemClick(item)
    }

    override fun notifyPresenterOfContactItemMenuCloseButtonClick(holder: RecyclerView.ViewHolder) {
        presenter.notifyPresenterOfContactItemMenuCloseButtonClick(holder)
    }

    override fun notifyPresenterOfContactItemMoreButtonClick(holder: RecyclerView.ViewHolder) {
        presenter.notifyPresenterOfContactItemMoreButtonClick(holder)
    }

    /**
     * Satisfies the listener interfaces that ask the host for a Context.
     */
    override fun getContext(): Context {
        return this
    }

    fun notifyViewSetListFragmentList(categoryList: List<CategoriesRecyclerModel>) {
        listFragment.setAdapterList(categoryList)
    }

    fun showNewContactBottomSheet(weddingContact: WeddingContact?, mustShowWeddingContact: Boolean) {
        // A new listener is built on each show, and it captures weddingContact for the new-contact
        // and phone-contact choices.
        ContactOptionsBottomSheetFragment().show(supportFragmentManager, ContactOptionsBottomSheetFragment.TAG, getNewContactBottomSheetListener(weddingContact), mustShowWeddingContact)
    }

    private fun getNewContactBottomSheetListener(weddingContact: WeddingContact?): ContactOptionsBottomSheetFragment.WeddingContactClickListener {
        return object : ContactOptionsBottomSheetFragment.WeddingContactClickListener {
            override fun newContactClick() {
                presenter.notifyPresenterOfNewContactClick(weddingContact)
            }

            override fun phoneContactClick() {
                presenter.notifyPresenterOfPhoneContactClick(weddingContact)
            }

            override fun weddingContactClick() {
                presenter.notifyPresenterOfWeddingContactClick()
            }
        }
    }

    fun notifyViewToSetShowWeddingContactsFlag(mustShowContacts: Boolean) {
        mustShowWeddingContacts = mustShowContacts
    }

    fun startContactPickerActivity(contactIDList: Array<String>) {
        var categoryID = ""
        // categoryID stays empty when the detail fragment has no category or the category has no
        // _id. getDetailFragment creates the detail fragment if none exists yet.
        getDetailFragment()?.let { fragment -> categoryID = fragment.weddingCategory?._id ?: "" }

        val intent = Intent(this, ContactsPickerActivity::class.java)
            .putExtra("CATEGORY_ID", categoryID)
            .putExtra("CONTACT_LIST", contactIDList)

        // The picker's successful result triggers notifyPresenterOfWeddingContactResult in
        // onActivityResult.
        startActivityForResult(intent, REQ_CODE_WEDDING_CONTACT)
    }
}
