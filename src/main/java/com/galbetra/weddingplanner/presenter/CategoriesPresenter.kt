package com.galbetra.weddingplanner.presenter

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.database.Cursor
import android.provider.ContactsContract
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.CategoriesActivity
import com.galbetra.weddingplanner.adapters.CategoriesDetailContactsAdapter
import com.galbetra.weddingplanner.adapters.ContactsSearchRecyclerAdapter
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.executor.DefaultExecutorSupplier
import com.galbetra.weddingplanner.fragments.CategoriesDetailMainFragment
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model.WeddingNote
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.CategoriesRecyclerModel
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.model2.DataInterface
import com.galbetra.weddingplanner.model2.DateHeaderModel
import com.galbetra.weddingplanner.utils.SLUtils

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The activity is held strongly here. The background runnables below capture it through
 * WeakReference instead, so a queued task does not pin a finished activity.
 */
class CategoriesPresenter(var activity: CategoriesActivity) {

    /**
     * Private, but the category runnable reaches it through activity.presenter rather than this
     * field directly.
     */
    private val dbDataSource = DBDataSource.getInstance(activity.applicationContext)
    val localDataSource = LocalDataSource.getInstance(activity.applicationContext)
    /**
     * Gates the open and close menu animations for CategoriesDetailContactsAdapter rows: it is
     * cleared when such an animation starts and set again when it ends. Clicks during that window
     * are ignored. Search-adapter rows never touch it.
     */
    var isAnimationEnabled = true
    /**
     * Each of these three flags is switched from false to true with compareAndSet before a load is
     * queued, so repeated triggers while a load is pending are dropped. The load's runnable sets
     * the flag back to false.
     */
    var categoryListAtomicBoolean = AtomicBoolean(false)
    var todoLoadingAtomicBoolean = AtomicBoolean(false)
    var notesLoadingAtomicBoolean = AtomicBoolean(false)

    /**
     * Clears the stored rate flag each time a presenter is built, before any rate check in this
     * screen runs.
     */
    init {
        localDataSource.hasShownRate = false
    }

    /**
     * After the first layout pass, the rate check runs in its entering-module mode.
     */
    fun notifyPresenterOfOnGlobalLayout() {
        processRateMessageAndDisplayIfNeeded(true)
    }

    /**
     * Returns whether the rate activity was started. notifyPresenterBackClick uses that result to
     * postpone leaving the screen.
     */
    private fun processRateMessageAndDisplayIfNeeded(isEnteringModule: Boolean): Boolean {
        val mustDisplayRateMessage = SLUtils.shouldDisplayRateMessageAfterCheckingAllFlags(
            activity.applicationContext, activity.getString(R.string.rate_categories_key),
            isEnteringModule
        )
        if (mustDisplayRateMessage) {
            activity.notifyViewStartRateAppActivity()
            return true
        }
        return false
    }

    fun notifyPresenterOnResume() {

    }

    /**
     * Only asks the view to create the list fragment. Once its view exists, the fragment calls
     * notifyPresenterOnListFragmentViewCreated.
     */
    fun notifyPresenterOnCreate() {
        activity.notifyViewInitializeListFragment()
    }

    fun notifyPresenterOnListFragmentViewCreated() {
        val list = dbDataSource.weddingCategoryList

        // 17 is only an initial capacity; the list grows if there are more categories.
        val recyclerModelList = ArrayList<CategoriesRecyclerModel>(17)
        for (category in list) {
            val categoriesRecyclerModel = CategoriesRecyclerModel(category, "", 0, 0)
            categoriesRecyclerModel.colorId = SLUtils.getCategoryColorIdWith(category.categoryName)
            categoriesRecyclerModel.drawableName = assignBackgroundId(categoriesRecyclerModel)
            recyclerModelList.add(categoriesRecyclerModel)
        }
        activity.notifyViewSetListFragmentList(recyclerModelList)
        loadCategoryListInBackground()
    }

    /**
     * Recomputes the counts on every hidden-state change, whether the fragment is being hidden or
     * shown.
     */
    fun notifyPresenterOnListFragmentHiddenChanged() {
        loadCategoryListInBackground()
    }

    private fun loadCategoryListInBackground() {
        // If a category load is already queued or running, this call does nothing.
        if (categoryListAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance()
                .forBackgroundTasks()
                .execute(categoryListRunnable)
        }
    }

    /**
     * A getter, so each read builds a new Runnable that captures the activity as it is at that
     * moment.
     */
    private val categoryListRunnable: Runnable
        get() = object : Runnable {
            val activityRef = WeakReference(activity)
            override fun run() {
                val activity = activityRef.get()
                if (activity != null) {
                    val presenter = this@CategoriesPresenter
                    // The data source is reached through the activity's current presenter field,
                    // not through the captured presenter.
                    val dbDataSource = activity.presenter.dbDataSource
                    val weddingCategoryList = dbDataSource.weddingCategoryList
                    val todoList = dbDataSource.weddingTodoList
                    var modelList = ArrayList<CategoriesRecyclerModel>(17)
                    for (category in weddingCategoryList) {
                        val todoListWithCategory = presenter.getWeddingTodoListWithCategory(
                            todoList,
                            category._id
                        )
                        modelList.add(buildCategoryModelWith(category, todoListWithCategory))
                    }
                    // The flag is cleared before the UI post, so another load may start while this
                    // result is still waiting on the UI thread.
                    presenter.categoryListAtomicBoolean.set(false)
                    activity.runOnUiThread { activity.notifyViewSetListFragmentList(modelList) }
                }
            }

            private fun buildCategoryModelWith(
                weddingCategory: WeddingCategory,
                list: List<WeddingTodo>
            ): CategoriesRecyclerModel {
                (list as? ArrayList<WeddingTodo>)?.sortWith(
                    compareBy<WeddingTodo> { it.dueDate }.thenBy { it.defaultToDoID?.toIntOrNull() }
                )
                var model =
                    CategoriesRecyclerModel(weddingCategory, "", 0, 0)
                val now = Date()
                for (todo in list) {
                    // the first open task becomes the category description
                    if (model.description.isEmpty()
                        && todo.completedDate == null
                    ) {
                        model.description = todo.toDoName
                    }
                    if (todo.completedDate != null) {
                        model.progress = model.progress + 1
                    }
                    if (todo.dueDate.compareTo(now) < 0 && todo.completedDate == null) {
                        model.overdueCount = model.overdueCount + 1
                    }
                    model.progressTotal = model.progressTotal + 1
                }
                // assignBackgroundId reads model.name, so the background comes from the name
                // stored in the new model.
                model.drawableName = assignBackgroundId(model)
                model.colorId = SLUtils.getCategoryColorIdWith(weddingCategory.categoryName)
                return model
            }
        }

    private fun getWeddingTodoListWithCategory(
        dbTodosClone: List<WeddingTodo>,
        weddingCategoryId: String
    ): List<WeddingTodo> {
        //get todo's in cat
        val weddingTodoList = ArrayList<WeddingTodo>()
        for (todo in dbTodosClone) {
            if (todo.weddingCategory.contains(weddingCategoryId)) {
                weddingTodoList.add(todo)
            }
        }
        // matched todos are taken out of the shared list so later categories skip them
        for (todo in weddingTodoList) {
            (dbTodosClone as? MutableList<WeddingTodo>)?.remove(todo)
        }
        return weddingTodoList
    }


    /**
     * Passing null to the status-bar call comes before the list fragment is resumed.
     */
    fun notifyPresenterDetailBackClicked() {
        activity.notifyViewSetStatusBarColor(null)
        activity.notifyViewResumeListFragment()
    }

    /**
     * Lowercases the category name with the default locale and maps it to a drawable name,
     * dropping spaces, "+" and "-". For example, "Photo + Video" becomes "photovideo". Any name
     * not listed falls back to "accessories".
     */
    private fun assignBackgroundId(model: CategoriesRecyclerModel): String {
        return when (model.name.toLowerCase()) {
            "accessories" -> "accessories"
            "beauty" -> "beauty"
            "day-of" -> "dayof"
            "honeymoon" -> "honeymoon"
            "guests" -> "guests"
            "hotel + transportation" -> "hoteltransportation"
            "flowers" -> "flowers"
            "ceremony" -> "ceremony"
            "menswear" -> "menswear"
            "stationery" -> "stationery"
            "misc" -> "misc"
            "dress" -> "dress"
            "gifts" -> "gifts"
            "music" -> "music"
            "rings" -> "rings"
            "photo + video" -> "photovideo"
            "reception" -> "reception"
            else -> "accessories"
        }
    }

    /**
     * The clicked view is not used. The detail fragment gets the category, color and drawable
     * before it is started, so they are in place when it is shown.
     */
    fun notifyPresenterOnCategoryClick(view: View, weddingCategory: CategoriesRecyclerModel) {
        activity.notifyViewSetDetailMainFragmentCategory(weddingCategory.weddingCategory)
        activity.notifyViewSetDetailMainFragmentColor(weddingCategory.colorId)
        activity.notifyViewSetDetailMainFragmentDrawable(weddingCategory.drawableName)
        activity.notifyViewStartDetailFragment()
    }

    /**
     * The status bar is recolored only after the enter transition finishes, and only when the view
     * reports a current color.
     */
    fun notifyPresenterOnDetailFragmentEnterTransitionComplete() {
        val toolbarColor = activity.notifyViewGetCurrentWeddingCategoryColor()
        if (toolbarColor != null) {
            activity.notifyViewSetStatusBarColor(toolbarColor)
        }
    }

    fun notifyPresenterOfOnNotesFragmentCreated() {
        // Same single-flight guard as the category load, using the notes flag.
        if (notesLoadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance()
                .forBackgroundTasks()
                .execute(notesDataLoadingRunnable)
        }
    }

    private val notesDataLoadingRunnable: Runnable
        get() = object : Runnable {
            val activityRef = WeakReference(activity)
            // The presenter is also held weakly here; if either reference has been cleared, the
            // task does nothing.
            val presenterRef = WeakReference(this@CategoriesPresenter)
            override fun run() {
                val activity = activityRef.get()
                val presenter = presenterRef.get()
                val dbDataSource = presenter?.dbDataSource
                if (activity != null && dbDataSource != null) {
                    val detailMainFragment = activity.detailMainFragment
                    // categoryId stays null when there is no detail fragment or it has no
                    // category, and that null goes to the notes query.
                    var categoryId: String? = null
                    if (detailMainFragment != null && detailMainFragment.weddingCategory != null) {
                        categoryId = detailMainFragment.weddingCategory!!._id
                    }
                    val notesList = dbDataSource.getWeddingNoteListByCategory(categoryId)
                    activity.runOnUiThread {
                        // The list is handed over only while the activity is not finishing, and it
                        // is looked up again on the UI thread in case the fragment changed.
                        if (!activity.isFinishing) {
                            activity.detailMainFragment?.notifyViewOfSetNoteList(notesList)
                        }
                    }
                    // The flag is reset on the worker thread right after the post, not after the
                    // UI receives the list.
                    presenter.notesLoadingAtomicBoolean.set(false)
                }
            }
        }

    fun notifyPresenterOfOnContactsFragmentCreated() {
        val detailMainFragment = activity.detailMainFragment
        val weddingCategoryId = detailMainFragment?.weddingCategory?._id
        val weddingContacts: List<WeddingContact> =
            dbDataSource.getWeddingContactListWithContactRoleObjectsByCategory(weddingCategoryId)
        activity.detailMainFragment?.notifyViewOfSetContactsList(weddingContacts)
        // The flag depends on the total wedding contact count, not on how many contacts this
        // category has.
        activity.notifyViewToSetShowWeddingContactsFlag(dbDataSource.weddingContactCount != 0)
    }

    fun notifyPresenterOfOnTodoFragmentCreated() {
        if (todoLoadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance()
                .forBackgroundTasks()
                .execute(todoDataLoaderRunnable)
        }
    }

    private val todoDataLoaderRunnable: Runnable
        get() = object : Runnable {
            val activityRef = WeakReference(activity)
            val presenterRef = WeakReference(this@CategoriesPresenter)
            override fun run() {
                val activity = activityRef.get()
                val presenter = presenterRef.get()
                if (activity != null && presenter != null) {
                    // The flag is reset only after createAndMergeTodoDateDataList returns, which
                    // includes queuing the UI update.
                    createAndMergeTodoDateDataList(activity, presenter.dbDataSource)
                    presenter.todoLoadingAtomicBoolean.set(false)
                }
            }

            private fun createAndMergeTodoDateDataList(
                activity: CategoriesActivity,
                dbDataSource: DBDataSource
            ) {
                val detailMainFragment = activity.detailMainFragment
                var categoryId: String? = null
                // categoryId stays null if the detail fragment or its category is missing.
                if (detailMainFragment?.weddingCategory != null) {
                    categoryId = detailMainFragment.weddingCategory!!._id
                }
                val todoListByCategory =
                    dbDataSource.getWeddingTodoListWithCategory(categoryId)
                todoListByCategory.sortWith(
                    compareBy<WeddingTodo> { it.dueDate }.thenBy { it.defaultToDoID?.toIntOrNull() }
                )

                val finalList =
                    generateToDoDataInterfaceList(todoListByCategory)
                activity.runOnUiThread {
                    if (!activity.isFinishing) {
                        activity.detailMainFragment?.notifyViewOfSetTodoList(finalList)
                    }
                }
            }

            private fun generateToDoDataInterfaceList(todoListCopy: List<WeddingTodo>): List<DataInterface> {
                val result: MutableList<DataInterface> =
                    ArrayList()
                var lastDateHeaderModel: DateHeaderModel? = null
                val calendar = Calendar.getInstance()
                var i = 0
                val todoListCopySize = todoListCopy.size
                while (i < todoListCopySize) {
                    val todo = todoListCopy[i]
                    calendar.time = todo.dueDate
                    val month = calendar[Calendar.MONTH]
                    val year = calendar[Calendar.YEAR]
                    if (lastDateHeaderModel == null) {
                        lastDateHeaderModel = DateHeaderModel(month, 1, year)
                        result.add(lastDateHeaderModel)
                    } else if (lastDateHeaderModel.month != month || lastDateHeaderModel.year != year) {
                        lastDateHeaderModel = DateHeaderModel(month, 1, year)
                        result.add(lastDateHeaderModel)
                    }
                    result.add(todo)
                    i++
                }
                return result
            }
        }

    fun notifyPresenterAddTodoClicked() {
        activity.startTodoDetailActivity(dbDataSource.createNewWeddingTodoItem())
    }

    fun notifyPresenterAddContactsClicked() {
        // The current mustShowWeddingContacts value decides the bottom sheet's second argument.
        activity.showNewContactBottomSheet(
            dbDataSource.createNewWeddingContactItem(),
            activity.mustShowWeddingContacts
        )
    }

    fun notifyPresenterAddNotesClicked() {
        // A new note is opened with the category shown in the detail fragment, if there is one.
        activity.startNotesDetailActivity(
            dbDataSource.createNewWeddingNoteItem(),
            activity.detailMainFragment?.weddingCategory
        )
    }

    fun notifyPresenterOfEditToDoClick(weddingTodo: WeddingTodo?) {
        if(weddingTodo != null) {
            activity.startTodoDetailActivity(weddingTodo)
        }
    }

    fun notifyPresenterOfEditNotesClick(weddingNote: WeddingNote?) {
        if(weddingNote != null) {
            // Existing notes are opened with a null category, unlike new notes.
            activity.startNotesDetailActivity(weddingNote, null)
        }
    }

    fun notifyPresenterOfToDoCompleteClick(weddingTodo: WeddingTodo?, isChecked: Boolean) {
        if(weddingTodo != null) {
            if (isChecked) {
                weddingTodo.completedDate = Date()
            } else {
                weddingTodo.completedDate = null
            }
            dbDataSource.saveModel(weddingTodo)
        }
        activity.notifyViewRefreshTodoPercentage()
    }

    /**
     * The contact, or a new one if none was given, is parked on the detail fragment.
     * notifyPresenterOfPhoneContactResult fills it in after the system picker returns.
     */
    fun notifyPresenterOfPhoneContactClick(weddingContact: WeddingContact?) {
        var nContact: WeddingContact? = weddingContact
        if(nContact == null) {
            nContact = dbDataSource.createNewWeddingContactItem()
        }
        activity.detailMainFragment?.newContact = nContact
        activity.startSystemContactIntent()
    }

    fun notifyPresenterOfNewContactClick(weddingContact: WeddingContact?) {
        // A null argument is replaced by a newly created contact item.
        val nContact = weddingContact ?: dbDataSource.createNewWeddingContactItem()
        activity.startContactsDetailActivity(nContact)
    }

    fun notifyPresenterOfRoleItemClick(weddingContact: ContactDataInterface) {
        if(weddingContact is WeddingContact) {
            // The bottom sheet is opened with false as its second argument, whatever the
            // activity's current flag is.
            activity.showNewContactBottomSheet(weddingContact, false)
        }
    }

    fun notifyPresenterOfMapButtonClick(weddingContact: ContactDataInterface) {
        if(weddingContact is WeddingContact) {
            // An empty address starts no intent. The email, phone and chat handlers below follow
            // the same rule for their fields.
            if(weddingContact.address != "") {
                activity.startMapIntent(weddingContact.address)
            }
        }
    }

    fun notifyPresenterOfEmailButtonClick(weddingContact: ContactDataInterface) {
        if(weddingContact is WeddingContact) {
            if(weddingContact.email != "") {
                activity.startEmailIntent(weddingContact.email)
            }
        }
    }

    fun notifyPresenterOfPhoneButtonClick(weddingContact: ContactDataInterface) {
        if(weddingContact is WeddingContact) {
            if(weddingContact.phone != "") {
                activity.startPhoneIntent(weddingContact.phone)
            }
        }
    }

    fun notifyPresenterOfChatButtonClick(weddingContact: ContactDataInterface) {
        if(weddingContact is WeddingContact) {
            if(weddingContact.phone != "") {
                // The chat intent uses the phone field, like the phone button.
                activity.startMessageIntent(weddingContact.phone)
            }
        }
    }

    /**
     * Reverses the menu opened by the more button. The menu fades out while the action buttons
     * slide back to 0 and the close icon turns from -45 to 0 degrees. After a 140 ms delay, the
     * text returns to 0, the filled container fades back in and the more icon turns from -22.5 to
     * 0. The two branches differ only in view-holder type; only the first toggles
     * isAnimationEnabled.
     */
    fun notifyPresenterOfContactItemMenuCloseButtonClick(viewHolder: RecyclerView.ViewHolder) {
        if(isAnimationEnabled) {
            if(viewHolder is CategoriesDetailContactsAdapter.WeddingContactViewHolder) {
                viewHolder.apply {
                    val textAnim = ObjectAnimator.ofFloat(textContainer, "translationX", 0F)
                    textAnim.duration = 200
                    textAnim.startDelay = 140

                    val contactFilledAnim = ObjectAnimator.ofFloat(contactFilledContainer, "alpha", 1F)
                    contactFilledAnim.duration = 200
                    contactFilledAnim.startDelay = 140

                    val moreAnim = ObjectAnimator.ofFloat(moreButton, "rotation", -22.5F, 0F)
                    moreAnim.duration = 220
                    moreAnim.startDelay = 140

                    val menuAnim = ObjectAnimator.ofFloat(contactMenuContainer, "alpha", 1F, 0F)
                    menuAnim.duration = 200

                    val mapAnim = getTranslateXAnimation(mapButton, 0F)
                    val chatAnim = getTranslateXAnimation(chatButton, 0F)
                    val phoneAnim = getTranslateXAnimation(phoneButton, 0F)
                    val emailAnim = getTranslateXAnimation(emailButton, 0F)

                    val closeAnim = ObjectAnimator.ofFloat(closeButton, "rotation", -45F, 0F)
                    closeAnim.duration = 220

                    val entryAnim = AnimatorSet()
                    entryAnim.playTogether(
                        mapAnim,
                        chatAnim,
                        phoneAnim,
                        emailAnim,
                        contactFilledAnim,
                        moreAnim,
                        closeAnim,
                        textAnim,
                        menuAnim
                    )
                    entryAnim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            // The filled container must be visible before its alpha animation
                            // starts, or the fade-in would not show.
                            contactFilledContainer.visibility = View.VISIBLE
                            isAnimationEnabled = false
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // The menu is hidden only after its fade-out ends, so it stops sitting
                            // over the row.
                            contactMenuContainer.visibility = View.GONE
                            isAnimationEnabled = true
                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }

                    })
                    entryAnim.start()

                }
            } else if(viewHolder is ContactsSearchRecyclerAdapter.WeddingContactViewHolder) {
                viewHolder.apply {
                    val textAnim = ObjectAnimator.ofFloat(textContainer, "translationX", 0F)
                    textAnim.duration = 200
                    textAnim.startDelay = 140

                    val contactFilledAnim = ObjectAnimator.ofFloat(contactFilledContainer, "alpha", 1F)
                    contactFilledAnim.duration = 200
                    contactFilledAnim.startDelay = 140

                    val moreAnim = ObjectAnimator.ofFloat(moreButton, "rotation", -22.5F, 0F)
                    moreAnim.duration = 220
                    moreAnim.startDelay = 140

                    val menuAnim = ObjectAnimator.ofFloat(contactMenuContainer, "alpha", 1F, 0F)
                    menuAnim.duration = 200

                    val mapAnim = getTranslateXAnimation(mapButton, 0F)
                    val chatAnim = getTranslateXAnimation(chatButton, 0F)
                    val phoneAnim = getTranslateXAnimation(phoneButton, 0F)
                    val emailAnim = getTranslateXAnimation(emailButton, 0F)

                    val closeAnim = ObjectAnimator.ofFloat(closeButton, "rotation", -45F, 0F)
                    closeAnim.duration = 220

                    val entryAnim = AnimatorSet()
                    entryAnim.playTogether(
                        mapAnim,
                        chatAnim,
                        phoneAnim,
                        emailAnim,
                        contactFilledAnim,
                        moreAnim,
                        closeAnim,
                        textAnim,
                        menuAnim
                    )
                    entryAnim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            contactFilledContainer.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            contactMenuContainer.visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }

                    })
                    entryAnim.start()

                }
            }
        }
    }

    /**
     * Opens the row menu. The text shifts to -10 and the filled container fades out first. After
     * 140 ms, the menu fades in, the action buttons slide to -10 and the close icon turns to -45
     * degrees. Rows from the search adapter get the same animation but leave isAnimationEnabled
     * alone.
     */
    fun notifyPresenterOfContactItemMoreButtonClick(viewHolder: RecyclerView.ViewHolder) {
        if(isAnimationEnabled) {
            if(viewHolder is CategoriesDetailContactsAdapter.WeddingContactViewHolder) {
                viewHolder.apply {
                    val textAnim = ObjectAnimator.ofFloat(textContainer, "translationX", -10F)
                    textAnim.duration = 200

                    val contactFilledAnim = ObjectAnimator.ofFloat(contactFilledContainer, "alpha", 0F)
                    contactFilledAnim.duration = 200

                    val menuAnim = ObjectAnimator.ofFloat(contactMenuContainer, "alpha", 0F, 1F)
                    menuAnim.duration = 200
                    menuAnim.startDelay = 140

                    val mapAnim = getTranslateXAnimation(mapButton, -10F)
                    mapAnim.startDelay = 140

                    val chatAnim = getTranslateXAnimation(chatButton, -10F)
                    chatAnim.startDelay = 140

                    val phoneAnim = getTranslateXAnimation(phoneButton, -10F)
                    phoneAnim.startDelay = 140

                    val emailAnim = getTranslateXAnimation(emailButton, -10F)
                    emailAnim.startDelay = 140

                    val closeAnim = ObjectAnimator.ofFloat(closeButton, "rotation", 0F, -45F)
                    closeAnim.duration = 220
                    closeAnim.startDelay = 140

                    val entryAnim = AnimatorSet()
                    entryAnim.playTogether(
                        mapAnim,
                        chatAnim,
                        phoneAnim,
                        emailAnim,
                        menuAnim,
                        closeAnim,
                        textAnim,
                        contactFilledAnim
                    )
                    entryAnim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            // The menu is made visible at the start so its fade-in shows; the
                            // filled container is hidden only at the end.
                            contactMenuContainer.visibility = View.VISIBLE
                            isAnimationEnabled = false
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            contactFilledContainer.visibility = View.GONE
                            isAnimationEnabled = true
                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }

                    })
                    entryAnim.start()

                }
            } else if(viewHolder is ContactsSearchRecyclerAdapter.WeddingContactViewHolder) {
                viewHolder.apply {
                    val textAnim = ObjectAnimator.ofFloat(textContainer, "translationX", -10F)
                    textAnim.duration = 200

                    val contactFilledAnim = ObjectAnimator.ofFloat(contactFilledContainer, "alpha", 0F)
                    contactFilledAnim.duration = 200

                    val menuAnim = ObjectAnimator.ofFloat(contactMenuContainer, "alpha", 0F, 1F)
                    menuAnim.duration = 200
                    menuAnim.startDelay = 140

                    val mapAnim = getTranslateXAnimation(mapButton, -10F)
                    mapAnim.startDelay = 140

                    val chatAnim = getTranslateXAnimation(chatButton, -10F)
                    chatAnim.startDelay = 140

                    val phoneAnim = getTranslateXAnimation(phoneButton, -10F)
                    phoneAnim.startDelay = 140

                    val emailAnim = getTranslateXAnimation(emailButton, -10F)
                    emailAnim.startDelay = 140

                    val closeAnim = ObjectAnimator.ofFloat(closeButton, "rotation", 0F, -45F)
                    closeAnim.duration = 220
                    closeAnim.startDelay = 140

                    val entryAnim = AnimatorSet()
                    entryAnim.playTogether(
                        mapAnim,
                        chatAnim,
                        phoneAnim,
                        emailAnim,
                        menuAnim,
                        closeAnim,
                        textAnim,
                        contactFilledAnim
                    )
                    entryAnim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            contactMenuContainer.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            contactFilledContainer.visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }

                    })
                    entryAnim.start()

                }
            }
        }
    }

    /**
     * Reads the picked contact's _ID and display name from the returned URI. It then queries
     * phone, email and postal rows by that CONTACT_ID, copies the results into the parked
     * newContact and opens the contact detail activity. Any exception, including a null query
     * result forced by !!, is printed and swallowed, and newContact then stays set. The finally
     * block closes whichever cursor c last held.
     */
    fun notifyPresenterOfPhoneContactResult(data: Intent?) {
        val cr = activity.contentResolver
        var c: Cursor? = null

        try {
            val contactData = data?.data
            c = contactData?.let { cr.query(it, null, null, null, null) }
            c?.moveToFirst()
            val id = c?.getString(c.getColumnIndex(ContactsContract.Contacts._ID))
            val name: String = if (c != null) c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) else ""
            c?.close()

            c = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                if(id != null) arrayOf(id) else null,
                null
            )!!
            var number = ""
            // Only the first phone row is used.
            if (c.moveToNext()) {
                number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                // keep digits only before formatting
                number = number.replace("[^\\d]".toRegex(), "")
                // Ten digits are split 3-3-4, so 0123456789 becomes 012-345-6789. Eleven digits
                // are split 1-3-3-4, so 10123456789 becomes 1-012-345-6789. Any other length stays
                // as bare digits.
                if(number.length == 10) {
                    number = String.format("%s-%s-%s", number.substring(0, 3), number.substring(3, 6), number.substring(6, 10))
                } else if(number.length == 11) {
                    number = String.format("%s-%s-%s-%s", number.substring(0, 1), number.substring(1, 4), number.substring(4, 7), number.substring(7, 11))
                }
            }
            c.close()

            c = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                if(id != null) arrayOf(id) else null,
                null
            )!!

            // Only the first email row is used; with no row, the email is empty.
            val email: String = if(c.moveToNext()) {
                c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))
            } else {
                ""
            }
            c.close()

            c = cr.query(
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                if(id != null) arrayOf(id) else null,
                null
            )!!

            var address = ""
            // Each postal row overwrites the previous one, so the last row wins. The multi-line
            // form is used only when city, region and postcode are all present; otherwise only the
            // street is kept. A missing street reads as empty.
            while (c.moveToNext()) {
                val street = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)) ?: ""

                val city = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY))
                val postcode = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE))
                val state = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION))
                address = if(state != null && postcode != null && city != null) {
                    "$street \n$city,$state $postcode"
                } else {
                    street
                }
            }
            c.close()

            // This runs only when notifyPresenterOfPhoneContactClick parked a contact. The field
            // is cleared after launch so a later result cannot refill the same object.
            activity.detailMainFragment?.newContact?.let {
                it.fullName = name
                it.phone = number
                it.address = address
                it.email = email
                activity.startContactsDetailActivity(it)
                activity.detailMainFragment?.newContact = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            c?.close()
        }
    }

    /**
     * No start value is given, so each call animates from the view's current translationX to the
     * target: open moves to -10 and close back to 0.
     */
    private fun getTranslateXAnimation(view: View, translationX: Float): ObjectAnimator {
        val anim = ObjectAnimator.ofFloat(view, "translationX", translationX)
        // Every translation animation built here lasts 200 ms; callers add any start delay
        // themselves.
        anim.duration = 200

        return anim
    }

    /**
     * When the rate activity is launched, the exit flag is set and leaving the screen waits for
     * that activity's result.
     */
    fun notifyPresenterBackClick() {
        val mustShowRateMessage = processRateMessageAndDisplayIfNeeded(false)
        if(mustShowRateMessage) {
            activity.exitActivityAfterReturningFromRateMessageActivity = true
        } else {
            activity.onBackPressed()
        }
    }

    /**
     * resultCode is ignored. The screen closes only when the rate message came from a back press,
     * not when it came from the global-layout check.
     */
    fun notifyPresenterOfRateMessageActivityResults(resultCode: Int) {
        if(activity.exitActivityAfterReturningFromRateMessageActivity) {
            activity.exitActivityAfterReturningFromRateMessageActivity = false
            activity.onBackPressed()
        }
    }

    fun notifyPresenterOfContactClicked(contact: ContactDataInterface) {
        if(contact is WeddingContact) {
            activity.startContactsDetailActivity(contact)
        }
    }

    /**
     * Collects the ids of every WeddingContact with a non-empty fullName in the contacts
     * fragment's adapter list and passes them to the picker. If any link in the fragment chain is
     * null, an empty array is sent.
     */
    fun notifyPresenterOfWeddingContactClick() {
        val weddingContactIds = ArrayList<String>()

        val weddingContacts = activity
            .getDetailFragment()
            ?.adapter
            ?.contactsFragment
            ?.adapter
            ?.list
            ?: ArrayList<ContactDataInterface>()

        for (wc in weddingContacts) {
            if (wc is WeddingContact) {
                if(wc.fullName != "") {
                    weddingContactIds.add(wc._id)
                }
            }
        }

        activity.startContactPickerActivity(weddingContactIds.toTypedArray())
    }

    fun notifyPresenterOfWeddingContactResult() {
        // Reloads the category's contacts and the contacts flag through the same synchronous path
        // used when the fragment is created.
        notifyPresenterOfOnContactsFragmentCreated()
    }
}
