package com.galbetra.weddingplanner.presenter

import android.content.ContentUris
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.loader.content.CursorLoader
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.MainActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.executor.DefaultExecutorSupplier
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.managers.PhotoMgr
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.model.WeddingPhotoData
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.AddPhotoModel
import com.galbetra.weddingplanner.model2.BlankPhotoModel
import com.galbetra.weddingplanner.model2.BlankPhotoModel2
import com.galbetra.weddingplanner.model2.MainMonthEmptyModel
import com.galbetra.weddingplanner.model2.MainMonthInterface
import com.galbetra.weddingplanner.model2.MainMonthModel
import com.galbetra.weddingplanner.model2.MainMonthNoPostModel
import com.galbetra.weddingplanner.model2.WeddingPhotoInterface
import com.galbetra.weddingplanner.utils.SLUtils
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Presenter for the main screen: the header, the monthly to-do pages with their dots, the photo
 * roll, the music sheet and the drawer's actions.
 */
class MainPresenter(val mainActivity: MainActivity) {
    companion object {
        // Values of getSyncBackupClick(), one per sync screen.
        const val START_SYNC_BACKUP = 0
        const val START_SYNC_VERIFY = 1
        const val START_SYNC_CREATE = 2
        const val START_SYNC_LOGIN = 3
    }

    val localDataSource = LocalDataSource.getInstance(mainActivity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance(mainActivity.applicationContext)
    val authSource: AuthSource = AuthSource.getInstance()
    /**
     * True from queuing a load until its result reaches the UI thread, so resumes in between queue
     * no second load.
     */
    val loadingAtomicBoolean = AtomicBoolean(false)

    /**
     * Dot tints: the selected month's dot is white, the others translucent black.
     */
    val white: ColorStateList? = ContextCompat.getColorStateList(mainActivity, R.color.white)
    /**
     * 77 of 255 is about 30 percent opacity.
     */
    val blackTint: ColorStateList? = ColorStateList.valueOf(Color.BLACK).withAlpha(77)

    private val displayWelcomeScreenLiveData = MutableLiveData<Boolean>()
    private val syncBackupClickLiveData = MutableLiveData<Int>()
    private val feedbackClickLiveData = MutableLiveData<Intent>()
    private val appStoreClickLiveData = MutableLiveData<Intent>()
    private val shareClickLiveData = MutableLiveData<Intent>()
    private val privacyClickLiveData = MutableLiveData<Intent>()

    private var weddingTodoList: List<WeddingTodo> = ArrayList()
    private var photoRollIsDisplayed = false
    /**
     * -1 means none, so any valid position passes the check in selectMonth.
     */
    private var selectedPosition = -1
    // year * 12 + month of the page shown, so a reload stays on the same month
    private var selectedMonthKey: Int? = null
    // Where a pull down on the month pages began (-1 for none), and whether the pages were dragged sideways since.
    private var pullDownStartY = -1f
    private var pagesDragged = false
    /**
     * Set only by a user drag, so scrolls started by the settling itself do not settle again.
     */
    private var photoRollDragged = false

    fun getDisplayWelcomeScreen(): LiveData<Boolean> = displayWelcomeScreenLiveData
    fun getSyncBackupClick(): LiveData<Int> = syncBackupClickLiveData
    fun getFeedbackClick(): LiveData<Intent> = feedbackClickLiveData
    fun getAppStoreClick(): LiveData<Intent> = appStoreClickLiveData
    fun getShareClick(): LiveData<Intent> = shareClickLiveData
    fun getPrivacyClick(): LiveData<Intent> = privacyClickLiveData

    //region Life cycle
    fun notifyViewModelOfOnCreateComplete() {
        // A reminder notification opens this screen on the month of its to-do.
        mainActivity.savedScrollToDate = mainActivity.intent.getSerializableExtra(AppConstants.Main_SCROLL_DATE) as? Date
        // The welcome screen shows until its start button sets initialWelcome.
        displayWelcomeScreenLiveData.value = !localDataSource.initialWelcome
    }

    fun notifyPresenterOfOnResume() {
        // The photos come from the cache the start screen filled, so they are on screen before the
        // first layout. The to-dos load in the background.
        displayWeddingPhotos()
        // compareAndSet claims the flag atomically; the UI thread clears it when the result
        // arrives.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(Runnable { loadTodosAndDisplay() })
        }
    }

    fun notifyPresenterOnPause() {
    }

    fun notifyPresenterOfWelcomeStartClick() {
        localDataSource.initialWelcome = true
        displayWelcomeScreenLiveData.value = false
    }
    //endregion

    //region Header and month pages
    /**
     * Runs on the executor: reads the wedding and its to-dos, builds one page per month and posts
     * the header, pages, percent and overdue banner to the UI thread.
     */
    private fun loadTodosAndDisplay() {
        val weddingInfo = dbDataSource.weddingInfo
        val categories = dbDataSource.weddingCategoryIdHashMap
        val todoList = dbDataSource.weddingTodoList
        // A to-do whose category id is not in the map gets a null category object.
        todoList.forEach { it.weddingCategoryObject = categories[it.weddingCategory] }
        // Ties on due date go by defaultToDoID as a number; a missing or non-numeric id sorts
        // first.
        todoList.sortWith(compareBy<WeddingTodo> { it.dueDate }.thenBy { it.defaultToDoID?.toIntOrNull() })
        // Needs the sorted list: the first to-do is taken as the earliest.
        val mainMonthList = generateMainMonthList(todoList, weddingInfo.weddingDate)
        val names = dbDataSource.getWeddingContactItem(weddingInfo.bride).fullName + " & " +
                dbDataSource.getWeddingContactItem(weddingInfo.groom).fullName
        // Days from the start of today to the end of the wedding day, as IncompleteTodoPresenter counts them.
        val days = SLUtils.getNumDaysBetweenTwoDates(SLUtils.endOfDay(weddingInfo.weddingDate), SLUtils.midnight(Date())).toInt().coerceAtLeast(0)
        val weddingMonthKey = monthKey(weddingInfo.weddingDate)

        mainActivity.runOnUiThread {
            // Cleared even when the activity is finishing, so a later resume can load again.
            loadingAtomicBoolean.set(false)
            if (!mainActivity.isFinishing) {
                weddingTodoList = todoList
                mainActivity.setBrideAndGroomNames(names)
                // Singular only for exactly 1; the count never goes below 0.
                mainActivity.setDaysUntilWedding(if (days == 1) "1 day to go" else "$days days to go")
                // The dots put the heart on the page whose date equals weddingDate.
                mainMonthList.firstOrNull { it.yearInt * 12 + it.monthInt == weddingMonthKey }?.dateObject?.let { mainActivity.weddingDate = it }
                mainActivity.displayMainMonthModelList(mainMonthList)
                updateCompletionAndOverdue()

                val scrollToDate = mainActivity.savedScrollToDate
                // Used once, so later reloads keep the month the user is on.
                mainActivity.savedScrollToDate = null
                // The notification's month wins, then the last selected page, then the current
                // month.
                val monthKeyToShow = if (scrollToDate != null) monthKey(scrollToDate) else selectedMonthKey ?: monthKey(Date())
                // The first page at or after the month; a month after every page falls back to the
                // last one.
                val position = mainMonthList.indexOfFirst { it.yearInt * 12 + it.monthInt >= monthKeyToShow }
                        .let { if (it == -1) mainMonthList.size - 1 else it }
                // Reset so selectMonth reapplies the selection to the new models even at the same
                // position.
                selectedPosition = -1
                mainActivity.scrollMainOutterRecyclerToPostion(position)
                selectMonth(position)
            }
        }
    }

    /**
     * One page per month from the earliest of today, the wedding and the first to-do to the latest
     * of them: a month with to-dos, a month before the first to-do, or a month with none.
     */
    private fun generateMainMonthList(todoList: List<WeddingTodo>, weddingDate: Date): List<MainMonthInterface> {
        val todosByMonth = todoList.groupBy { monthKey(it.dueDate) }
        val firstTodoDate = todoList.firstOrNull()?.dueDate
        // Today's and the wedding's months are always included, so the range is never empty and
        // the !! never throws.
        val monthKeys = todosByMonth.keys + monthKey(Date()) + monthKey(weddingDate)
        val mainMonthList = ArrayList<MainMonthInterface>()
        // Every month in the range gets a page, including those without to-dos.
        for (key in monthKeys.minOrNull()!!..monthKeys.maxOrNull()!!) {
            val todos = todosByMonth[key]
            mainMonthList.add(when {
                // key % 12 is the 0-based month and key / 12 the year: key 25 gives month 1 of
                // year 2.
                todos != null -> MainMonthModel(key % 12, key / 12).also { it.weddingTodoList.addAll(todos) }
                // Only months before the first to-do's month get the "first to-do" page; months
                // after it get the plain one.
                firstTodoDate != null && key < monthKey(firstTodoDate) -> MainMonthEmptyModel(key % 12, key / 12, firstTodoDate)
                else -> MainMonthNoPostModel(key % 12, key / 12)
            })
        }
        return mainMonthList
    }

    private fun monthKey(date: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH)
    }

    /**
     * Marks the page as selected, redraws the dots and shows its month and year in the header.
     */
    private fun selectMonth(position: Int) {
        val mainMonthList = mainActivity.getMainMonthInterfaceList()
        // Repeated idles on the same page and out-of-range positions change nothing.
        if (position == selectedPosition || position !in mainMonthList.indices) return
        selectedPosition = position
        val mainMonth = mainMonthList[position]
        // Remembered so a reload reopens this month.
        selectedMonthKey = mainMonth.yearInt * 12 + mainMonth.monthInt
        mainMonthList.forEachIndexed { index, it -> it.setIsCurrentlySelected(index == position) }
        mainActivity.displayMainDotModelList(mainMonthList)
        mainActivity.scrollDotIndicatorRecyclerToPositionIfNeeded(position)
        // A page without a date keeps the old header; the dots are already redrawn.
        val date = mainMonth.dateObject ?: return
        // weddingDate comes from the wedding month's dateObject, so only that page's date matches.
        mainActivity.notifyViewOfNewDisplayMonth(SLUtils.dateString(date, "MMMM"), SLUtils.dateString(date, "yyyy"), date == mainActivity.weddingDate)
    }

    private fun updateCompletionAndOverdue() {
        val completed = weddingTodoList.count { it.completedDate != null }
        // Rounds down: 2 of 3 done shows 66. An empty list shows 0 instead of dividing by zero.
        mainActivity.notifyViewOfNewCompletionPercent(if (weddingTodoList.isEmpty()) 0 else completed * 100 / weddingTodoList.size)
        val now = Date()
        // Overdue as soon as dueDate has passed, not at the end of that day.
        val overdue = weddingTodoList.count { it.completedDate == null && it.dueDate.before(now) }
        if (overdue > 0) {
            mainActivity.notifyViewOfDisplayOverdueQuickScroll(overdue.toString())
        } else {
            mainActivity.notifyViewOfHideOverdueQuickScroll()
        }
    }

    fun notifyPresenterOfRecyclerIdle() {
        selectMonth(mainActivity.getVisibleOutterRecyclerPostion())
    }

    // A sideways drag of the pages ends a pull down.
    fun notifyPresenterOfRecyclerNotIdleNorSettling() {
        pagesDragged = true
        // Springs the sheet back to rest as the pages move sideways.
        mainActivity.notifyViewToGenerateAndStartBottomSheetAnimation(DynamicAnimation.TRANSLATION_Y, 0f)
    }

    fun notifyPresenterOfOnScrolledRight(position: Int) {
        selectMonth(position)
    }

    fun notifyPresenterOfOnScrolledLeft(position: Int) {
        selectMonth(position)
    }

    /**
     * Pulling a settled page down moves the sheet down with the finger, at most the pull-down
     * maximum of its state; on release it springs back.
     */
    fun notifyPresenterOfOutterRecyclerOnTouch(motionEvent: MotionEvent, firstVisiblePosition: Int, lastVisiblePosition: Int) {
        when (motionEvent.actionMasked) {
            // Screen coordinates, so the sheet moving under the finger does not shift the start
            // point.
            MotionEvent.ACTION_DOWN -> pullDownStartY = motionEvent.rawY
            MotionEvent.ACTION_MOVE -> {
                // If no down event arrived, the pull starts from the first move.
                if (pullDownStartY < 0) pullDownStartY = motionEvent.rawY
                // Equal first and last positions mean a single page fills the pager, with no
                // sideways move under way.
                if (!pagesDragged && firstVisiblePosition == lastVisiblePosition) {
                    val expanded = mainActivity.bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
                    val max = if (expanded) mainActivity.maxPullDownInExpandedInPixels else mainActivity.maxPullDownInCollapsedInPixels
                    // Upward moves give 0 and the pull stops at the maximum: from 300 to 420 with
                    // a maximum of 100 gives 100.
                    mainActivity.notifyViewToUpdateBottomSheetTranslationY((motionEvent.rawY - pullDownStartY).coerceIn(0f, max))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Reset for the next gesture.
                pullDownStartY = -1f
                pagesDragged = false
                mainActivity.notifyViewToGenerateAndStartBottomSheetAnimation(DynamicAnimation.TRANSLATION_Y, 0f)
            }
        }
    }

    /**
     * The header (arrows, month and year) opens the sheet fully, or lowers it back.
     */
    fun notifyPresenterOfHeaderArrowClick() {
        val expanded = mainActivity.bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
        mainActivity.notifyViewToSetBottomSheetState(if (expanded) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED)
    }

    /**
     * Scrolls to the first month that still holds an overdue to-do.
     */
    fun notifyPresenterOfOverdueQuickScroll() {
        val now = Date()
        // Pages are in month order, so the first match is the earliest overdue month.
        val position = mainActivity.getMainMonthInterfaceList().indexOfFirst { mainMonth ->
            mainMonth is MainMonthModel && mainMonth.weddingTodoList.any { it.completedDate == null && it.dueDate.before(now) }
        }
        if (position != -1) {
            mainActivity.smoothScrollMainOutterRecyclerToPosition(position)
        }
    }

    fun notifyPresenterOfTodoClick(weddingTodo: WeddingTodo?) {
        if (weddingTodo != null) {
            mainActivity.startEditTodoDialog(weddingTodo)
        }
    }

    fun notifyPresentOfAddTodoClick() {
        mainActivity.startNewTodoDialog(dbDataSource.createNewWeddingTodoItem())
    }

    fun notifyPresenterOfCheckBoxClick(mainMonthModel: MainMonthModel?, isChecked: Boolean, adapterPosition: Int) {
        // A null model or a position outside its list is ignored.
        val weddingTodo = mainMonthModel?.weddingTodoList?.getOrNull(adapterPosition) ?: return
        // Unchecking clears the date, so the to-do counts as open again and can be overdue.
        weddingTodo.completedDate = if (isChecked) Date() else null
        dbDataSource.saveModel(weddingTodo)
        mainActivity.notifyViewToUpdateTodo(adapterPosition)
        // Runs after the save so the percent and banner include this change.
        updateCompletionAndOverdue()
    }
    //endregion

    //region Bottom sheet and photo roll
    fun notifyPresenterOfBottomSheetOffsetChange(slideOffset: Float) {
        mainActivity.notifyViewOfTranslationInAdapter(slideOffset)
    }

    fun notifyPresenterOfBottomSheetStateChange(newState: Int) {
        // A sheet dragged out of sight leaves the roll on screen.
        if (newState == BottomSheetBehavior.STATE_HIDDEN && !photoRollIsDisplayed) {
            displayPhotoRoll()
        }
    }

    private fun displayPhotoRoll() {
        photoRollIsDisplayed = true
        mainActivity.notifyViewOfDisplayPhotoRoll()
    }

    fun notifyPresenterOfPhotoRollBackClick() {
        photoRollIsDisplayed = false
        // Back returns the roll to its resting place before the sheet shows again.
        mainActivity.notifyViewToScrollToPhotoPositionInRoll(0)
        mainActivity.notifyViewOfDisplayBottomSheet()
    }

    // The roll only scrolls while it is shown without the sheet.
    fun notifyPresenterCanPhotoRollScrollVertically(): Boolean {
        return photoRollIsDisplayed
    }

    // The roll rests with its first photo under the ribbon's arrow.
    fun notifyPresenterOfPhotoRollOnGlobalLayout() {
        // Runs after layout, when the sizes the offset needs are measured.
        mainActivity.photoRollOffset = mainActivity.notifyViewToCalculatePhotoRollScrollOffset()
        mainActivity.notifyViewToScrollToPhotoPositionInRoll(0)
    }

    /**
     * When the user's scroll of the roll stops, it settles: back to its resting place while the
     * top blank shows, else on the first visible photo.
     */
    fun notifyPresenterOfPhotoRollRecyclerIdle() {
        // Settling scrolls end in idle as well; without this check each would start another.
        if (!photoRollDragged) return
        photoRollDragged = false
        // A height means the top blank is still visible.
        if (mainActivity.notifyViewToGetHeightOfFirstBlankPhotoIfAvailable() != null) {
            mainActivity.notifyViewToScrollToPhotoPositionInRoll(0)
        } else if (mainActivity.notifyViewToGetFirstVisiblePhotoInRoll() in mainActivity.notifyViewToGetPhotoRollIntRange()) {
            mainActivity.notifyViewToScrollToFirstVisiblePhotoInRoll()
        }
    }

    fun notifyPresenterOfPhotoRollRecyclerDragging() {
        photoRollDragged = true
    }

    /**
     * The add tile offers camera or library. With the sheet up, a photo tap uncovers the roll;
     * in the roll it opens the photo viewer.
     */
    fun notifyPresenterOfPhotoClick(item: WeddingPhotoInterface?) {
        // The add tile offers its options whether or not the sheet is up.
        if (item is AddPhotoModel) {
            mainActivity.notifyViewOfDisplayPhotoOptions()
        } else if (!photoRollIsDisplayed) {
            displayPhotoRoll()
        } else if (item is WeddingPhoto) {
            // Blank tiles in the roll do nothing.
            mainActivity.startPhotoViewerRollActivity(item._id)
        }
    }

    fun notifyPresenterOfAddPhotoClick() {
        mainActivity.notifyViewOfDisplayPhotoOptions()
    }

    fun notifyPresenterOfTakePhoto() {
        if (PermissionManager.checkCameraPermission(mainActivity.applicationContext)) {
            mainActivity.tempPhotoUri = PhotoMgr.takePictureWithCamera(mainActivity, PermissionManager.REQUEST_CODE_FOR_CAMERA)
        } else {
            PermissionManager.requestCameraPermission(mainActivity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
        }
    }

    fun notifyPresenterOfChooseFromLibrary() {
        if (PermissionManager.checkReadDataPermission(mainActivity.applicationContext)) {
            PhotoMgr.selectPhotoFromGallery(mainActivity, PermissionManager.REQUEST_CODE_FOR_GALLERY)
        } else {
            PermissionManager.requestReadDataPermission(mainActivity, PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY)
        }
    }

    /**
     * Saves the picture as a WeddingPhoto and its WeddingPhotoData, each pointing at the other
     * (binaryData and weddingPhoto), with the image attached to the data; then redraws the roll.
     */
    fun notifyPresenterOfPhotoReceived(uri: Uri?) {
        // A null uri, such as from a cancelled picker, saves nothing.
        if (uri == null) return
        // The background task keeps the application context, not the activity.
        val context = mainActivity.applicationContext
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(Runnable {
            // A picture that cannot be read saves nothing.
            val bitmap = PhotoMgr.rotateImage(context, uri) ?: return@Runnable
            val weddingPhotoData = dbDataSource.createNewWeddingPhotoDataItem()
            // The data is saved twice: first alone, then with weddingPhoto set once the photo has
            // been saved.
            dbDataSource.saveModel(weddingPhotoData)
            val weddingPhoto = dbDataSource.createNewWeddingPhotoItem()
            // The photo's id is the millisecond value of the data's photoDate.
            weddingPhoto.photoID = weddingPhotoData.photoDate.time.toString()
            weddingPhoto.binaryData = weddingPhotoData._id
            dbDataSource.saveModel(weddingPhoto)
            weddingPhotoData.weddingPhoto = weddingPhoto._id
            dbDataSource.saveModel(weddingPhotoData)
            // Rescaled before it is stored and cached.
            dbDataSource.saveAttachmentIntoDBAndCache(weddingPhotoData, WeddingPhotoData.IMAGE_ATTACHMENT, null, SLUtils.rescaleBitmapIfNeeded(context, bitmap))
            mainActivity.runOnUiThread { displayWeddingPhotos() }
        })
    }

    /**
     * The roll: a top blank, the photos by date, the add tile, then blanks to fill the screen.
     */
    private fun displayWeddingPhotos() {
        val weddingPhotoList = SLUtils.queryAndPopulateWeddingPhotoList(dbDataSource, mainActivity.resources, false)
        val photoRollList = ArrayList<WeddingPhotoInterface>()
        // The top blank must stay at index 0: scrolling to position 0 is the roll's resting place.
        photoRollList.add(BlankPhotoModel2())
        photoRollList.addAll(weddingPhotoList)
        photoRollList.add(AddPhotoModel())
        // As many blanks as the view asks for, to fill the screen below the add tile.
        repeat(mainActivity.notifyViewRetrieveNumberOfBlankPhotos()) { photoRollList.add(BlankPhotoModel()) }
        mainActivity.notifyViewOfNewWeddingPhotos(photoRollList)
    }
    //endregion

    //region Music
    fun notifyPresenterOfPhotoRollMusicClick() {
        mainActivity.notifyViewOfDisplayMusicOptions(arrayOf())
    }

    fun notifyPresenterUIUpdateRequestFromMusicFragment() {
        val hasMusicData = localDataSource.getSelectedMusicUri() != null
        // Without a song the title is the prompt to select one.
        val title = if (hasMusicData) localDataSource.getSelectedMusicTitle() else mainActivity.getString(R.string.settings_select_music)
        // Play on start shows as off while no song is chosen.
        mainActivity.updateUIForMusicBottomSheetFragment(title, mainActivity.isMusicPlaying(), hasMusicData && localDataSource.getIsPlayOnStartOn(), hasMusicData)
    }

    fun notifyPresenterOfChooseASongClick() {
        if (PermissionManager.checkMusicPermission(mainActivity.applicationContext)) {
            mainActivity.openMusicPicker()
        } else {
            PermissionManager.requestMusicPermission(mainActivity, PermissionManager.MUSIC_PERMISSION_RESULT_CODE)
        }
    }

    fun notifyPresenterOfMusicSelection(musicUri: Uri) {
        storeMusicDataUriAndTitle(musicUri)
        // Plays whatever is stored: the new song if its lookup worked, else the earlier one, else
        // nothing.
        localDataSource.getSelectedMusicUri()?.let { mainActivity.playMusic(it) }
        notifyPresenterUIUpdateRequestFromMusicFragment()
    }

    // A cancelled picker keeps the song chosen before.
    fun notifyPresenterOfMusicCancel() {
        notifyPresenterUIUpdateRequestFromMusicFragment()
    }

    fun notifyPresenterOfPlayOnStartClick() {
        // The setting only toggles while a song is chosen.
        if (localDataSource.getSelectedMusicUri() != null) {
            localDataSource.setIsPlayOnStartOn(!localDataSource.getIsPlayOnStartOn())
        }
        notifyPresenterUIUpdateRequestFromMusicFragment()
    }

    fun notifyPresenterOfStopPlayMusicClick() {
        if (mainActivity.isMusicPlaying()) {
            mainActivity.stopMusic()
        } else {
            // With no song chosen, play does nothing.
            localDataSource.getSelectedMusicUri()?.let { mainActivity.playMusic(it) }
        }
        notifyPresenterUIUpdateRequestFromMusicFragment()
    }

    /**
     * Stores the picked song as a MediaStore audio uri with its title, as SettingsPresenter does;
     * a failed lookup keeps the stored values.
     */
    private fun storeMusicDataUriAndTitle(uri: Uri) {
        try {
            val projections = arrayOf(MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE)
            // loadInBackground runs the query right here, on the calling thread.
            val cursor = CursorLoader(mainActivity.applicationContext, uri, projections, null, null, null).loadInBackground()
            cursor?.use {
                if (it.moveToFirst()) {
                    // A null title keeps the stored one.
                    it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE))?.let { title -> localDataSource.setSelectedMusicTitle(title) }
                    val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID))
                    // Stores a uri rebuilt from the _ID under the external audio table rather than
                    // the picker's uri.
                    localDataSource.setSelectedMusicUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id))
                }
            }
        } catch (e: Exception) {
            // the picked item could not be read
        }
    }
    //endregion

    //region Drawer
    fun notifyPresenterOfMenuButtonClick() {
        mainActivity.openDrawer()
    }

    /**
     * Backup when logged in and verified, verify when only logged in, login after an earlier
     * verified account, otherwise create one.
     */
    fun notifyViewModelOfSyncBackupClick() {
        // Order matters: a logged-in account is checked for verification before falling back to
        // login or create.
        syncBackupClickLiveData.value = when {
            authSource.isLoggedIn() && authSource.isEmailVerified -> START_SYNC_BACKUP
            authSource.isLoggedIn() -> START_SYNC_VERIFY
            localDataSource.getWasPreviouslyVerified() -> START_SYNC_LOGIN
            else -> START_SYNC_CREATE
        }
    }

    fun notifyViewModelOfFeedbackClick() {
        // SENDTO with a bare mailto: uri offers only email apps.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Wedding Planner Feedback")
        feedbackClickLiveData.value = intent
    }

    fun notifyViewModelOfAppStoreClick() {
        appStoreClickLiveData.value = Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.PLAY_STORE_URI))
    }

    fun notifyViewModelOfShareClick() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, AppConstants.SHARE_SUBJECT)
        // The store link ends with this app's package name.
        intent.putExtra(Intent.EXTRA_TEXT, String.format(AppConstants.SHARE_MESSAGE, AppConstants.APPLE_PLAY_URL, AppConstants.GOOGLE_PLAY_URL + mainActivity.packageName))
        // The chooser makes the system show the app picker each time.
        shareClickLiveData.value = Intent.createChooser(intent, AppConstants.SHARE_SUBJECT)
    }

    fun notifyViewModelOfPrivacyClick() {
        privacyClickLiveData.value = Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.PRIVACY_URL))
    }
    //endregion
}
