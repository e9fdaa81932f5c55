/*
 * Hosts the main screen: a horizontal pager of months with a dot indicator, a rotated vertical
 * photo roll behind a draggable bottom sheet, a navigation drawer, and photo and music pickers.
 * Scroll, touch, click, sheet-slide, permission and activity-result events are forwarded to
 * MainPresenter. The presenter answers through the public notifyView… and display methods, which
 * change views, scroll lists and run animations. onCreate must build the presenter and load the
 * dimension fields before the setup steps that read them, and it tells the presenter that setup is
 * done only at the very end. The screen geometry (peek height, guideline, ribbon point and roll
 * slope) is derived from resource dimensions, the AppConstants display size and a fixed roll
 * rotation.
 */
package com.galbetra.weddingplanner.activities

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.StartApp
import com.galbetra.weddingplanner.adapters.MainDotRecyclerAdapter
import com.galbetra.weddingplanner.adapters.MainOutterRecyclerAdapter
import com.galbetra.weddingplanner.adapters.MainPhotoRollRecyclerAdapter
import com.galbetra.weddingplanner.dpToPixels
import com.galbetra.weddingplanner.fragments.MusicBottomSheetFragment
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.MainMonthInterface
import com.galbetra.weddingplanner.model2.WeddingPhotoInterface
import com.galbetra.weddingplanner.presenter.MainPresenter
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog
import com.galbetra.weddingplanner.utils.SLUtils

import java.util.Date

/**
 * Serves as the view for MainPresenter, which receives this activity in its constructor. Views are
 * looked up by id on each use rather than cached, so every method assumes setContentView has
 * already run.
 */
class MainActivity : AppCompatActivity() {


    companion object {
        /**
         * Request code that openMusicPicker passes to startActivityForResult; onActivityResult
         * matches it to route the picked audio Uri.
         */
        val MUSIC_PICKER_RESULT_CODE = 0
        val MUSIC_PERMISSION_RESULT_CODE = 1
    }

    /**
     * Created in onCreate before any init step, because the observers, listeners, scroll callbacks
     * and the photo roll's layout manager override all call into it.
     */
    lateinit var mainPresenter: MainPresenter
    /**
     * Horizontal manager of the month pager. Its first visible and first completely visible
     * positions are what the getters below report as the current page.
     */
    lateinit var mainOutterLinearLayoutManager : LinearLayoutManager
    lateinit var mainOutterRecyclerAdapter: MainOutterRecyclerAdapter
    lateinit var mainDotRecyclerAdapter: MainDotRecyclerAdapter

    lateinit var mainPhotoRollRecyclerAdapter: MainPhotoRollRecyclerAdapter
    lateinit var mainPhotoRollLinearLayoutManager: LinearLayoutManager

    /**
     * Read by scrollDotIndicatorRecyclerToPositionIfNeeded to find which dots are fully shown.
     */
    lateinit var mainDotLinearLayoutManager: LinearLayoutManager
    /**
     * Pixel sizes loaded once in initResourceDimensions. getBottomSheetPeekHeight and
     * getRibbonArrowPoint add them up, so they must be set before initButtonPositions and
     * initBottomSheet run.
     */
    var mainNameTopMargin : Float = 0f
    var mainNameTextViewHeight : Float = 0f
    var photoItemSideMargin : Float = 0f
    var photoItemBlank2BottomMargin : Float = 0f
    var ribbonHeight : Float = 0f
    var ribbonWidth : Float = 0f
    var outterScrollPosition : Float = 0f
    /**
     * Factor for the DecelerateInterpolator used by the snap scroll in
     * notifyViewToScrollToFirstVisiblePhotoInRoll. Values above 1 make the ease-out stronger than
     * the default.
     */
    var photoRollInterpolatorFactor : Float = 0f
    /**
     * Rotation of the photo roll in degrees. The same value feeds getRotationSlope, so the offset
     * math follows the angle that is actually drawn.
     */
    var rotationDegrees : Float = 0f
    var useOutterScroll: Boolean = false
    var savedScrollToDate: Date? = null
    var maxPullDownInExpandedInPixels: Float = 0f
    var maxPullDownInCollapsedInPixels: Float = 0f
    /**
     * When false, the next onScrolled of the month pager is not reported and the flag goes back to
     * true. Clearing it therefore mutes exactly one callback.
     */
    var scrollToPositionEnabled: Boolean = true
    var outterScrollPosition1 : Float = 0f
    var photoItemHeight: Float = 0f
    var bottomSheetTopPadding: Float = 0f
    var weddingDate: Date = Date()
    /**
     * View animations for the overdue banner, loaded in initAnimation. They are lateinit, so the
     * banner methods must not run before onCreate reaches that step.
     */
    private lateinit var slideRight: Animation
    private lateinit var slideLeft: Animation
    /**
     * Handed to the presenter when the camera request returns RESULT_OK. Within this class, the
     * only assignment is the restore in onCreate.
     */
    var tempPhotoUri: Uri? = null
    var bottomSheetChangeHasStarted = false
    /**
     * Extra pixels added to the target in both photo-roll scroll methods:
     * scrollToPositionWithOffset and the snap smoothScrollBy.
     */
    var photoRollOffset = 0
    /**
     * A value of -1 marks that no outer position is stored. The presenter writes and reads it
     * through notifyViewToUpdateOutterAdapterPositionToRebind and
     * notifyViewToRetrieveOutterAdapterPositionToRebind.
     */
    var outterAdapterPositionToRebind: Int = -1
    /**
     * Behavior of the main bottom sheet. Its state and hideable flag are switched back and forth
     * between photo-roll mode and sheet mode.
     */
    lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>


    /**
     * Forwards the month pager's scroll state and scroll direction to the presenter; it is
     * registered in setupRecycler.
     */
    val outterScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> mainPresenter.notifyPresenterOfRecyclerIdle()
                RecyclerView.SCROLL_STATE_DRAGGING -> mainPresenter.notifyPresenterOfRecyclerNotIdleNorSettling()
                // SETTLING, the snap helper's glide onto a page, is not reported. The presenter
                // hears only the switch to DRAGGING and the final IDLE.
                RecyclerView.SCROLL_STATE_SETTLING -> {}
            }
        }
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (scrollToPositionEnabled){
                    // NO_POSITION is returned while no month page is fully on screen, and in that
                    // case nothing is reported.
                    val firstVisibleItemPositionCompletelyDisplayed = mainOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
                    if (firstVisibleItemPositionCompletelyDisplayed != RecyclerView.NO_POSITION){
                        // Direction comes from the sign of dx. A positive dx is reported as right.
                        // Anything else, including the dx of 0 that RecyclerView sends after a
                        // layout pass, is reported as left.
                        if (dx > 0) {
                            mainPresenter.notifyPresenterOfOnScrolledRight(firstVisibleItemPositionCompletelyDisplayed)
                        } else {
                            mainPresenter.notifyPresenterOfOnScrolledLeft(firstVisibleItemPositionCompletelyDisplayed)
                        }
                    }
                } else {
                    scrollToPositionEnabled = true
                }
        }
    }

    /**
     * Switches between the welcome overlay and the normal screen; a null value is handled like
     * false.
     */
    private val displayWelcomeScreen = object: Observer<Boolean>{
        override fun onChanged(value: Boolean?) {
            if (value != null && value == true) {
                findViewById<ConstraintLayout>(R.id.mainWelcomeViewConstraintLayout).visibility = View.VISIBLE
                // Closes the drawer and disables the menu button while the welcome overlay shows.
                // The else branch turns the button back on but does not reopen the drawer.
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
                findViewById<ConstraintLayout>(R.id.mainBottomSheetConstraintLayout).visibility = View.GONE
                findViewById<Button>(R.id.menuButton).isClickable = false
            } else {
                findViewById<ConstraintLayout>(R.id.mainWelcomeViewConstraintLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.mainBottomSheetConstraintLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.menuButton).isClickable = true
            }
        }
    }

    /**
     * Maps the presenter's sync command to one of four screens; null or any other value starts
     * nothing.
     */
    private val syncBackupClick = object: Observer<Int>{
        override fun onChanged(value: Int?) {
            if (value != null && value == MainPresenter.START_SYNC_BACKUP){
                startActivity(Intent (this@MainActivity, SyncBackupActivity::class.java))
            } else if (value != null && value == MainPresenter.START_SYNC_VERIFY){
                startActivity(Intent (this@MainActivity, SyncVerifyEmailActivity::class.java))
            } else if (value != null && value == MainPresenter.START_SYNC_CREATE){
                startActivity(Intent (this@MainActivity, SyncCreateActivity::class.java))
            } else if (value != null && value == MainPresenter.START_SYNC_LOGIN){
                startActivity(Intent (this@MainActivity, SyncLoginActivity::class.java))
            }
        }
    }

    /**
     * Shared by the feedback, app store, share and privacy streams, each of which delivers a ready
     * Intent; null is ignored.
     */
    private val startActivityClick = object: Observer<Intent>{
        override fun onChanged(value: Intent?) {
            if (value != null){
                startActivity(value)
            }
        }
    }

    /**
     * Row index coming from the music sheet: 0, 1 and 2 map to presenter actions, and any other
     * index does nothing.
     */
    val musicBottomSheetClickListener = object: MusicBottomSheetFragment.ClickListener{
        override fun onClick(position: Int) {
            when (position){
                0 -> {
                    mainPresenter.notifyPresenterOfChooseASongClick()
                }
                1 -> {
                    mainPresenter.notifyPresenterOfPlayOnStartClick()
                }
                2 -> {
                    mainPresenter.notifyPresenterOfStopPlayMusicClick()
                }
            }
        }
    }

    /**
     * The indexes follow the options array built in notifyViewOfDisplayPhotoOptions: 0 is its
     * first entry and 1 its second.
     */
    val displayImageBottomSheetClickListener = object: FittedBottomSheetDialog.FittedBottomSheetInterface{
        override fun onClick(position: Int) {
            when (position){
                0 -> {
                    mainPresenter.notifyPresenterOfTakePhoto()
                }
                1 -> {
                    mainPresenter.notifyPresenterOfChooseFromLibrary()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null on a fresh start, because savedInstanceState is null then. After recreation
        // it brings back the value saved in onSaveInstanceState.
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")
        setContentView(R.layout.drawer_main)

        // When a status bar exists, content is laid out behind it and the bar is made transparent.
        // With a height of 0, the default window is left unchanged.
        if (getStatusBarHeight() != 0){
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }

        // The presenter must exist before initObservers and initListeners. initResourceDimensions
        // must come before initButtonPositions and initBottomSheet, whose peek height reads those
        // fields, and setupRecycler also uses the margins and rotation set there.
        mainPresenter = MainPresenter(this)
        initResourceDimensions()
        initObservers()
        initButtonPositions()
        initBottomSheet()
        initListeners()
        initAnimation()
        setupDrawer()
        setupRecycler()
        // No enter animation is played, and the outgoing screen leaves with the short fade-out.
        overridePendingTransition( 0, R.anim.fade_out_short );
        // Sent last, so the presenter finds the adapters, layout managers and bottom sheet
        // behavior already in place when it starts pushing data.
        mainPresenter.notifyViewModelOfOnCreateComplete()
    }

    // The camera writes to tempPhotoUri, so it is kept if the screen is recreated meanwhile.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
    }

    private fun initResourceDimensions(){
        photoItemHeight = resources.getDimension(R.dimen.main_photo_roll_item_height)
        photoItemSideMargin = resources.getDimension(R.dimen.main_photo_roll_image_view_margin_sides)
        photoItemBlank2BottomMargin = resources.getDimension(R.dimen.main_bank_photo_roll_image_view_margin_bottom)
        bottomSheetTopPadding = resources.getDimension(R.dimen.bottom_sheet_top_padding)
        mainNameTopMargin = resources.getDimension(R.dimen.main_header_top_margin)
        mainNameTextViewHeight = resources.getDimension(R.dimen.main_name_textview_height)
        ribbonHeight = resources.getDimension(R.dimen.main_ribbon_height)
        ribbonWidth = resources.getDimension(R.dimen.main_ribbon_width)
        // The pull-down limits are given in dp in AppConstants and converted to pixels here.
        maxPullDownInExpandedInPixels = dpToPixels(AppConstants.MAX_MAIN_ACTIVITY_PULL_DOWN_DP, applicationContext)
        maxPullDownInCollapsedInPixels = dpToPixels(AppConstants.MAX_MAIN_ACTIVITY_PULL_DOWN_COLLAPSED_DP, applicationContext)
        // The same angle rotates the roll in setupRecycler and gives the slope in
        // getRotationSlope.
        rotationDegrees = -8f
        photoRollInterpolatorFactor = 1.2f
    }

    /**
     * Places mainScreenGuideline at a fraction of the display height: the sheet's collapsed top
     * edge (display height minus peek height) moved down by half the music button height. Example:
     * a height of 2000, a peek of 960 and a button of 100 give (2000 − 960 + 50) / 2000 = 0.545.
     * Subtracting the Float peek height keeps the division in floating point.
     */
    private fun initButtonPositions(){
        val height = resources.getDimension(R.dimen.main_music_button_height_width)
        val hPercent = (AppConstants.DISPLAY_HEIGHT - getBottomSheetPeekHeight() + height/2) / AppConstants.DISPLAY_HEIGHT
        findViewById<Guideline>(R.id.mainScreenGuideline).setGuidelinePercent(hPercent)
    }

    private fun initBottomSheet() {
        // Takes over the sheet view's behavior. BottomSheetBehavior.from throws if the view's
        // layout params carry no BottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.mainBottomSheetConstraintLayout))
        bottomSheetBehavior.peekHeight = getBottomSheetPeekHeight().toInt()
        // Every slide step and every state change is forwarded to the presenter without filtering.
        bottomSheetBehavior.setBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback(){
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                mainPresenter.notifyPresenterOfBottomSheetOffsetChange(slideOffset)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                mainPresenter.notifyPresenterOfBottomSheetStateChange(newState)
            }})
    }

    override fun onResume() {
        super.onResume()
        mainPresenter.notifyPresenterOfOnResume()
    }

    override fun onPause() {
        super.onPause()
        mainPresenter.notifyPresenterOnPause()
    }

    /**
     * Computes, from dimensions alone, the point 16 dp inside the right end of a horizontally
     * centred ribbon, at the ribbon's vertical middle below the name text. Example: a width of
     * 1080, a ribbon 400 px wide and 16 dp = 48 px give x = 540 + 200 − 48 = 692.
     */
    private fun getRibbonArrowPoint(): Pair<Float, Float> {
        val ribbonCenterPointY = mainNameTopMargin + mainNameTextViewHeight + ribbonHeight / 2
        val ribbonArrowPointX =
            (AppConstants.DISPLAY_WIDTH / 2) + ribbonWidth / 2 - dpToPixels(16, applicationContext)
        val ribbonArrowPointY = ribbonCenterPointY
        return Pair(ribbonArrowPointX, ribbonArrowPointY)
    }

    /**
     * Returns the screen coordinates of the top-left corner of the item at adapter position 1.
     * When that holder is missing, the array keeps its initial zeros and (0, 0) is returned.
     */
    private fun getTopPointOnInitiallyDisplayedPhoto(): Pair<Int, Int> {
        val photoLocation = IntArray(2)
        findInitiallyDisplayedPhotoViewHolder()?.itemView?.getLocationOnScreen(photoLocation)
        return Pair(photoLocation[0], photoLocation[1])
    }

    /**
     * Converts rotationDegrees into a slope dy/dx; for −8 degrees, tan gives about −0.1405.
     */
    private fun getRotationSlope(): Float {
        val x = Math.toRadians(rotationDegrees.toDouble())
        val slope = Math.tan(x)
        return slope.toFloat()
    }

    fun notifyViewToCalculatePhotoRollScrollOffset(): Int {
        // Difference of the intercepts of the lines with the roll's slope through the photo's top point and the ribbon arrow point
        val (x0, y0) = getTopPointOnInitiallyDisplayedPhoto()
        val (xF, yF) = getRibbonArrowPoint()
        val M = getRotationSlope()
        // Example: photo corner (40, 900), ribbon point (692, 300) and M = −0.1405 give d = 900 +
        // 5.6 = 905.6 and c = 300 + 97.2 = 397.2. The result is 508 after toInt truncation.
        var d = y0 - x0*M
        val c = yF - xF*M
        return (d - c).toInt()
    }

    /**
     * Adapter position 1 is the holder treated as the initially displayed photo. The method
     * returns null if that holder is not bound yet or has a different holder type.
     */
    fun findInitiallyDisplayedPhotoViewHolder(): MainPhotoRollRecyclerAdapter.ViewHolderPhoto? {
        val viewHolder = findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).findViewHolderForAdapterPosition(1)
        return if (viewHolder is MainPhotoRollRecyclerAdapter.ViewHolderPhoto){
            viewHolder
        } else {
            null
        }
    }

    /**
     * Builds three lists: the month pager, the rotated photo roll and the dot indicator. Each
     * block attaches an adapter, a layout manager and listeners to one RecyclerView found by id.
     */
    private fun setupRecycler() {
        mainOutterRecyclerAdapter = MainOutterRecyclerAdapter(this)
        findViewById<RecyclerView>( R.id.mainOutterRecyclerView).adapter = mainOutterRecyclerAdapter
        // Horizontal and not reversed, so position 0 is the leftmost page.
        mainOutterLinearLayoutManager = LinearLayoutManager( applicationContext, RecyclerView.HORIZONTAL, false )
        findViewById<RecyclerView>( R.id.mainOutterRecyclerView).layoutManager = mainOutterLinearLayoutManager
        // The PagerSnapHelper makes each drag or fling end aligned on a single page.
        val snapHelper: PagerSnapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(findViewById<RecyclerView>( R.id.mainOutterRecyclerView))
        findViewById<RecyclerView>( R.id.mainOutterRecyclerView).addOnScrollListener(outterScrollListener)
        // The touch is only observed. Returning false leaves the event to the RecyclerView and its
        // PagerSnapHelper, so dragging and snapping still work. These are partly visible
        // positions, not fully visible ones.
        findViewById<RecyclerView>( R.id.mainOutterRecyclerView).setOnTouchListener { view, motionEvent ->
            val firstVisibleItemPosition = mainOutterLinearLayoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = mainOutterLinearLayoutManager.findLastVisibleItemPosition()
            // The presenter receives the raw event plus the range of partly visible pages; during
            // a drag, two pages can be partly on screen.
            mainPresenter.notifyPresenterOfOutterRecyclerOnTouch(
                motionEvent,
                firstVisibleItemPosition,
                lastVisibleItemPosition
            )
            return@setOnTouchListener false
        }

        // The roll pivots around a point at its left margin and at the display height. It is then
        // rotated by rotationDegrees and shifted by the side and bottom margins. getRotationSlope
        // reproduces this rotation in the offset math.
        findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).pivotX = photoItemSideMargin
        findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).pivotY = AppConstants.DISPLAY_HEIGHT.toFloat()
        findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).rotation = rotationDegrees
        findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).translationX = photoItemSideMargin
        findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).translationY = photoItemBlank2BottomMargin
        val recyclerParams = findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).layoutParams as ConstraintLayout.LayoutParams
        recyclerParams.height = AppConstants.DISPLAY_HEIGHT + dpToPixels(42, applicationContext).toInt()
        findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).layoutParams = recyclerParams

        mainPhotoRollRecyclerAdapter = MainPhotoRollRecyclerAdapter(this)
        findViewById<RecyclerView>( R.id.mainPhotoRollRecyclerView).adapter = mainPhotoRollRecyclerAdapter
        // Vertical scrolling needs both the default check and the presenter's consent, which lets
        // the presenter lock the roll.
        mainPhotoRollLinearLayoutManager = object : LinearLayoutManager( applicationContext, RecyclerView.VERTICAL, false ){
            override fun canScrollVertically(): Boolean {
                return super.canScrollVertically() && mainPresenter.notifyPresenterCanPhotoRollScrollVertically()
            }
        }
        findViewById<RecyclerView>( R.id.mainPhotoRollRecyclerView).layoutManager = mainPhotoRollLinearLayoutManager

        // The listener removes itself on its first call, so the presenter is told only once. That
        // call comes after the roll's first layout, when bound holders and their screen positions
        // can be read, as findInitiallyDisplayedPhotoViewHolder needs.
        findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).viewTreeObserver.removeOnGlobalLayoutListener(this)
                mainPresenter.notifyPresenterOfPhotoRollOnGlobalLayout()
            }
        })
        findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    // As with the pager, SETTLING is ignored; only IDLE and DRAGGING reach the
                    // presenter.
                    RecyclerView.SCROLL_STATE_IDLE -> mainPresenter.notifyPresenterOfPhotoRollRecyclerIdle()
                    RecyclerView.SCROLL_STATE_DRAGGING -> mainPresenter.notifyPresenterOfPhotoRollRecyclerDragging()
                    RecyclerView.SCROLL_STATE_SETTLING -> { }
                }
            }
        })

        //DOT INDICATOR RECYCLER
        mainDotRecyclerAdapter = MainDotRecyclerAdapter(this)
        findViewById<RecyclerView>( R.id.mainDotIndicatorRecyclerView).adapter = mainDotRecyclerAdapter
        // An anonymous subclass with no overrides, so it behaves as a plain horizontal manager.
        mainDotLinearLayoutManager = object : LinearLayoutManager( applicationContext, RecyclerView.HORIZONTAL, false ){}
        findViewById<RecyclerView>( R.id.mainDotIndicatorRecyclerView).layoutManager = mainDotLinearLayoutManager
        val itemAnimator = findViewById<RecyclerView>(R.id.mainDotIndicatorRecyclerView).itemAnimator
        // Change animations are turned off so the dots are redrawn without the default cross-fade.
        // The type check skips this when the animator is null or of another type.
        if (itemAnimator is SimpleItemAnimator){
            itemAnimator.supportsChangeAnimations = false
        }
    }

    /**
     * All six streams are bound to this activity's lifecycle, so callbacks arrive only while it is
     * at least started and stop after destroy. The four Intent streams share startActivityClick.
     */
    private fun initObservers(){
        mainPresenter.getDisplayWelcomeScreen().observe(this, displayWelcomeScreen)
        mainPresenter.getSyncBackupClick().observe(this, syncBackupClick)
        mainPresenter.getFeedbackClick().observe(this, startActivityClick)
        mainPresenter.getAppStoreClick().observe(this, startActivityClick)
        mainPresenter.getShareClick().observe(this, startActivityClick)
        mainPresenter.getPrivacyClick().observe(this, startActivityClick)
    }

    private fun initListeners() {
        // The two arrows and the month and year labels all send the same header click; what it
        // does is up to the presenter.
        findViewById<ImageView>(R.id.leftArrowImageView).setOnClickListener { mainPresenter.notifyPresenterOfHeaderArrowClick() }
        findViewById<ImageView>(R.id.rightArrowImageView).setOnClickListener { mainPresenter.notifyPresenterOfHeaderArrowClick() }
        findViewById<TextView>(R.id.monthTextView).setOnClickListener { mainPresenter.notifyPresenterOfHeaderArrowClick() }
        findViewById<TextView>(R.id.yearTextView).setOnClickListener { mainPresenter.notifyPresenterOfHeaderArrowClick() }
        findViewById<TextView>(R.id.welcomeStartTextView).setOnClickListener { mainPresenter.notifyPresenterOfWelcomeStartClick() }
        findViewById<Button>(R.id.mainTodoAddButton).setOnClickListener { mainPresenter.notifyPresentOfAddTodoClick() }
        findViewById<ImageView>(R.id.mainPhotoRollAddButton).setOnClickListener{ mainPresenter.notifyPresenterOfAddPhotoClick() }
        findViewById<ImageView>(R.id.mainPhotoRollBackButton).setOnClickListener { mainPresenter.notifyPresenterOfPhotoRollBackClick() }
        findViewById<ImageView>(R.id.mainPhotoRollMusicButton).setOnClickListener { mainPresenter.notifyPresenterOfPhotoRollMusicClick() }
        findViewById<ImageView>(R.id.mainMenuButton).setOnClickListener { mainPresenter.notifyPresenterOfMenuButtonClick() }
        findViewById<ConstraintLayout>(R.id.overdueTodoConstraintLayout).setOnClickListener { mainPresenter.notifyPresenterOfOverdueQuickScroll() }
    }

    private fun initAnimation(){
        // slideRight plays when the overdue banner appears and slideLeft when it leaves.
        slideRight = AnimationUtils.loadAnimation(applicationContext, R.anim.animator_slide_from_left)
        slideLeft = AnimationUtils.loadAnimation(applicationContext, R.anim.animator_slide_left)
    }

    /**
     * The peek height is what remains of the display below the header stack: name margin, name
     * text, half the ribbon, one photo item and the extra padding, minus the sheet's top padding.
     * Example: 2000 − (100 + 80 + 30 + 800 − 20 + 50) = 960 px. Before initResourceDimensions has
     * run, those fields are 0.
     */
    private fun getBottomSheetPeekHeight(): Float {
        val screenHeight = AppConstants.DISPLAY_HEIGHT
        val nameHeader: Float = mainNameTopMargin
        val nameDrawableHeight: Float = mainNameTextViewHeight
        val ribbonHeight: Float = ribbonHeight
        val photoHeight: Float  = photoItemHeight
        val topMargin: Float = bottomSheetTopPadding
        val buttonHeight = resources.getDimension(R.dimen.main_additional_bottom_sheet_padding)
        return screenHeight - (nameHeader + nameDrawableHeight + ribbonHeight / 2 + photoHeight - topMargin + buttonHeight)
    }

    /**
     * Width per dot. It takes the display width left after both paddings, both button margins, the
     * percent text and the add button, and splits it into 12 slots with integer division. Example:
     * 1080 − 80 − 60 − 120 − 100 = 720 gives 60; a remainder of 725 would also give 60.
     */
    fun getDotViewWidth(): Int {
        val horizontalPadding = 2*resources.getDimension(R.dimen.bottom_sheet_left_right_bottom_padding)
        val buttonMarginSpace = 2*resources.getDimension(R.dimen.bottom_sheet_start_end_margin)
        val textHeightWidth  = resources.getDimension(R.dimen.bottom_sheet_height_width_percent_text)
        val buttonHeightWidth  = resources.getDimension(R.dimen.bottom_sheet_height_width_add_button)
        return ((AppConstants.DISPLAY_WIDTH - horizontalPadding - buttonMarginSpace - textHeightWidth - buttonHeightWidth).toInt()) / 12
    }

    /**
     * Drawer entries either start a screen directly or, for sync backup and the four text menu
     * items, go through the presenter instead of starting anything here.
     */
    private fun setupDrawer(){
        val toggle = ActionBarDrawerToggle( this, findViewById<DrawerLayout>(R.id.drawerLayout), R.string.navigation_drawer_open,  R.string.navigation_drawer_close)
        findViewById<DrawerLayout>( R.id.drawerLayout).addDrawerListener(toggle)
        // Aligns the toggle with the drawer's current open or closed state right after the
        // listener is added.
        toggle.syncState()

        findViewById<LinearLayout>(R.id.allToDosDrawerContainer).setOnClickListener {
            startActivity(Intent (this, TodoActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.categoriesDrawerContainer).setOnClickListener {
            startActivity(Intent (this, CategoriesActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.contactsDrawerContainer).setOnClickListener {
            startActivity(Intent (this, ContactsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.budgetDrawerContainer).setOnClickListener {
            startActivity(Intent (this, BudgetActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.journalDrawerContainer).setOnClickListener {
            startActivity(Intent (this, JournalActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.dayOfDrawerContainer).setOnClickListener {
            startActivity(Intent (this, DayOfActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.syncBackupDrawerContainer).setOnClickListener {
            mainPresenter.notifyViewModelOfSyncBackupClick()
        }

        findViewById<LinearLayout>(R.id.settingsDrawerContainer).setOnClickListener {
            startActivity(Intent (this, SettingsActivity::class.java))
        }

        findViewById<TextView>(R.id.feedbackMenuItemTextView).setOnClickListener {
            mainPresenter.notifyViewModelOfFeedbackClick()
        }

        findViewById<TextView>(R.id.appStoreMenuItemTextView).setOnClickListener {
            mainPresenter.notifyViewModelOfAppStoreClick()
        }

        findViewById<TextView>(R.id.shareAppMenuItemTextView).setOnClickListener {
            mainPresenter.notifyViewModelOfShareClick()
        }

        findViewById<TextView>(R.id.privacyPolicyMenuItemTextView).setOnClickListener {
            mainPresenter.notifyViewModelOfPrivacyClick()
        }
    }

    fun openDrawer() {
        findViewById<DrawerLayout>( R.id.drawerLayout).openDrawer(GravityCompat.START)
    }

    /**
     * Looks up the platform's status_bar_height dimen by name. If no id is found (0), the method
     * returns 0, which onCreate treats as having no status bar.
     */
    fun getStatusBarHeight ():Int {
        val resourceId =
            resources.getIdentifier("status_bar_height", "dimen", "android")

        var result = 0
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun startEditTodoDialog(todo: WeddingTodo) {
        val todoIntent = Intent (this, TodoDetailActivity::class.java)
        todoIntent.putExtra(TodoDetailActivity.TODO_DETAIL_ENTRY_DATA, todo)
        todoIntent.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        startActivity(todoIntent)
    }

    fun startNewTodoDialog(todo: WeddingTodo) {
        val todoIntent = Intent (this, TodoDetailActivity::class.java)
        todoIntent.putExtra(TodoDetailActivity.TODO_DETAIL_ENTRY_DATA, todo)
        todoIntent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        startActivity(todoIntent)
    }

    /**
     * Replaces the outer adapter's list as a whole and rebinds every page;
     * getMainMonthInterfaceList reads the same list back.
     */
    fun displayMainMonthModelList(mainMonthModelList: List<MainMonthInterface> ){
        mainOutterRecyclerAdapter.setMMainMonthInterfaceList(mainMonthModelList)
        mainOutterRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * The dots receive the same kind of month list as the pager and are rebound in full.
     */
    fun displayMainDotModelList(mainMonthModelList: List<MainMonthInterface> ){
        mainDotRecyclerAdapter.list = mainMonthModelList
        mainDotRecyclerAdapter.notifyDataSetChanged()
    }

    fun getMainMonthInterfaceList(): List<MainMonthInterface>{
        return mainOutterRecyclerAdapter.getMMainMonthInterfaceList()
    }

    /**
     * The two labels are fixed here in this order, which displayImageBottomSheetClickListener
     * relies on to map 0 to taking a photo and 1 to the library.
     */
    fun notifyViewOfDisplayPhotoOptions() {
        val options = arrayOf( "Take Photo", "Choose from Library" )
        FittedBottomSheetDialog(this).show( options, null, displayImageBottomSheetClickListener)
    }

    fun notifyViewOfDisplayMusicOptions(bottomSheetOptions: Array<String> ) {
        // The sheet is shown under MusicBottomSheetFragment.TAG, the tag that
        // updateUIForMusicBottomSheetFragment searches for.
        MusicBottomSheetFragment().show( supportFragmentManager, MusicBottomSheetFragment.TAG, musicBottomSheetClickListener)
    }

    fun updateUIForMusicBottomSheetFragment( titleText: String, isPlaying: Boolean, playsOnStart: Boolean, hasMusicData: Boolean  ) {
        // If the sheet is not showing, the lookup finds nothing and the update is dropped.
        val bottomFragment = supportFragmentManager.findFragmentByTag(MusicBottomSheetFragment.TAG)
        if (bottomFragment is MusicBottomSheetFragment){
            bottomFragment.updateTitleText(titleText)
            bottomFragment.updateOnStartCheckedSelection( playsOnStart )
            bottomFragment.updatePlayButton(isPlaying)
            bottomFragment.updateSongChosenState( hasMusicData )
        }
    }

    fun startPhotoViewerRollActivity(id: String ) {
        val photoRollIntent = Intent (this, ViewPhotoRollActivity::class.java)
        photoRollIntent.putExtra( "id", id )
        startActivity( photoRollIntent )
    }

    /**
     * Routes results by request code. Camera and gallery both hand a Uri to
     * notifyPresenterOfPhotoReceived, and the music picker hands the picked audio Uri on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PermissionManager.REQUEST_CODE_FOR_CAMERA) {
               if (resultCode == Activity.RESULT_OK){
                // The photo Uri comes from tempPhotoUri rather than from data, and it is forwarded
                // even when null.
                mainPresenter.notifyPresenterOfPhotoReceived(tempPhotoUri)
               }
        } else if (requestCode == PermissionManager.REQUEST_CODE_FOR_GALLERY){
            // A gallery result without a Uri is dropped, and a non-OK camera or gallery result
            // reports nothing.
            if (resultCode == Activity.RESULT_OK){
                val resultUri = data?.data
                if (resultUri != null){
                    mainPresenter.notifyPresenterOfPhotoReceived(resultUri)
                }
            }
        } else if (requestCode == MUSIC_PICKER_RESULT_CODE){
            // Only the music picker reports a cancel: any non-OK result counts as one. An OK
            // result without data or without a Uri reports nothing.
            if (resultCode == Activity.RESULT_OK){
                if (data != null){
                    if (data.data != null){
                        mainPresenter.notifyPresenterOfMusicSelection(data.data!!)
                    }
                }
            } else {
                mainPresenter.notifyPresenterOfMusicCancel()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When the permissions come back granted, the action that asked for them is replayed. A
        // denial for any request code leads to no call.
        val wasAllPermissionsGranted = SLUtils.wasAllPermissionsGranted(grantResults)
        if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_CAMERA) {
            if (wasAllPermissionsGranted){
                mainPresenter.notifyPresenterOfTakePhoto()
            }
        } else if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY){
            if (wasAllPermissionsGranted){
                mainPresenter.notifyPresenterOfChooseFromLibrary()
            }
        } else if (requestCode == PermissionManager.MUSIC_PERMISSION_RESULT_CODE){
            if (wasAllPermissionsGranted){
                mainPresenter.notifyPresenterOfChooseASongClick()
            }
        }
    }

    fun openMusicPicker() {
        // ACTION_PICK over the external audio collection lets the user pick one track, and the
        // result comes back with MUSIC_PICKER_RESULT_CODE.
        val musicPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        // The flag is raised before launching the picker, so that returning from the external
        // picker does not trigger the passcode screen. Raised only when a passcode is on.
        StartApp.mustBypassPasscodeActivity = mainPresenter.localDataSource.getPasscodeSelection()
        startActivityForResult(musicPickerIntent, MUSIC_PICKER_RESULT_CODE)
    }

    /**
     * The MediaPlayer lives in the StartApp application object, so playback outlives this
     * activity. reset returns the player to the idle state that setDataSource requires, prepare
     * runs synchronously before start, and looping repeats the track.
     */
    fun playMusic(uri: Uri) {
        try {
            val application = application
            if (application is StartApp) {
                application.mediaPlayer.reset()
                application.mediaPlayer.setDataSource(applicationContext, uri)
                application.mediaPlayer.isLooping = true
                application.mediaPlayer.prepare()
                application.mediaPlayer.start()
            }
        } catch (e: Exception) {}
    }

    /**
     * This only stops playback; the reset at the top of playMusic makes the player usable again.
     */
    fun stopMusic() {
        try {
            val application = application
            if (application is StartApp) {
                application.mediaPlayer.stop()
            }
        } catch (e: Exception) {}
    }

    /**
     * Returns false when the application is not StartApp, the same case in which playMusic and
     * stopMusic do nothing.
     */
    fun isMusicPlaying(): Boolean {
        val application = application
        if (application is StartApp) {
            return application.mediaPlayer.isPlaying
        }
        return false
    }

    /**
     * Switches to photo-roll mode. The sheet is hidden, and the add and back buttons slide back to
     * their laid-out x after 100 ms. The menu button and gradient move up by their own height (the
     * menu button also by its top margin) and the names by twice their height. The music button
     * drops 800 dp and the countdown fades out. notifyViewOfDisplayBottomSheet reverses each of
     * these.
     */
    fun notifyViewOfDisplayPhotoRoll() {
        // isHideable must be set first, because BottomSheetBehavior accepts STATE_HIDDEN only on a
        // hideable sheet.
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        val animator2 = ObjectAnimator.ofFloat( findViewById(R.id.mainPhotoRollAddButton),"translationX", 0f )
        // OvershootInterpolator lets the buttons pass their end value and spring back.
        animator2.interpolator = OvershootInterpolator()
        animator2.startDelay = 100

        val animator3 = ObjectAnimator.ofFloat(  findViewById(R.id.mainPhotoRollBackButton),"translationX", 0f )
        animator3.interpolator = OvershootInterpolator()
        animator3.startDelay = 100

        val animator4 = ObjectAnimator.ofFloat( findViewById(R.id.mainMenuButton),"translationY", -(findViewById<ImageView>(R.id.mainMenuButton).height + resources.getDimension(R.dimen.main_menu_button_margin_top)))
        animator4.duration = 150

        val animator5 = ObjectAnimator.ofFloat( findViewById(R.id.mainTopGradient),"translationY", -(findViewById<ImageView>(R.id.mainTopGradient).height.toFloat()))
        animator5.duration = 150

        val animator6 = ObjectAnimator.ofFloat( findViewById(R.id.mainBrideGroomTextView),"translationY", -(findViewById<TextView>(R.id.mainBrideGroomTextView).height.toFloat() * 2f))
        animator6.duration = 150

        val animator7 = ObjectAnimator.ofFloat( findViewById(R.id.mainPhotoRollMusicButton),"translationY", dpToPixels(800, applicationContext) )
        animator7.duration = 150

        val animator8 = ObjectAnimator.ofFloat( findViewById(R.id.mainDaysToWeddingTextView),"alpha", 0f )
        animator8.duration = 250

        val animator9 = ObjectAnimator.ofFloat( findViewById(R.id.mainCountdownBanner),"alpha", 0f )
        animator9.duration = 250

        val animatorSet = AnimatorSet()
        // All eight run at once; the two button animators have no duration set and use the
        // animator default of 300 ms.
        animatorSet.playTogether(animator2, animator3, animator4, animator5, animator6, animator8, animator9, animator7)
        animatorSet.start()
    }

    /**
     * translationY is zeroed first because notifyViewToUpdateBottomSheetTranslationY and the
     * spring animation move the sheet through translation, which is separate from the behavior's
     * state.
     */
    fun notifyViewOfDisplayBottomSheet() {
        findViewById<ConstraintLayout>(R.id.mainBottomSheetConstraintLayout).translationY = 0f
        // The sheet is made non-hideable again, so dragging it down stops at the collapsed state.
        bottomSheetBehavior.isHideable = false
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        // The add button moves right by its width plus its end margin, and the back button moves
        // left by its width plus its start margin.
        val animator2 = ObjectAnimator.ofFloat( findViewById(R.id.mainPhotoRollAddButton),"translationX", findViewById<ImageView>(R.id.mainPhotoRollAddButton).width.toFloat() + resources.getDimension(R.dimen.main_add_button_margin_end) )
        animator2.interpolator = OvershootInterpolator()

        val animator3 = ObjectAnimator.ofFloat(  findViewById(R.id.mainPhotoRollBackButton),"translationX", -(findViewById<ImageView>(R.id.mainPhotoRollBackButton).width.toFloat() + resources.getDimension(R.dimen.main_back_button_margin_start)) )
        animator3.interpolator = OvershootInterpolator()

        val animator4 = ObjectAnimator.ofFloat( findViewById(R.id.mainMenuButton),"translationY", 0f)
        animator4.duration = 150

        val animator5 = ObjectAnimator.ofFloat( findViewById(R.id.mainTopGradient),"translationY", 0f)
        animator5.duration = 150

        val animator6 = ObjectAnimator.ofFloat( findViewById(R.id.mainBrideGroomTextView),"translationY", 0f)
        animator6.duration = 150

        val animator7 = ObjectAnimator.ofFloat( findViewById(R.id.mainPhotoRollMusicButton),"translationY", 0f)
        animator7.duration = 200

        val animator8 = ObjectAnimator.ofFloat( findViewById(R.id.mainDaysToWeddingTextView),"alpha", 1f )
        animator8.duration = 250

        val animator9 = ObjectAnimator.ofFloat( findViewById(R.id.mainCountdownBanner),"alpha", 1f )
        animator9.duration = 250

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animator2, animator3, animator4, animator5, animator6, animator8, animator9, animator7)
        animatorSet.start()

    }

    /**
     * Replaces the roll's list and rebinds everything; notifyViewToGetPhotoRollIntRange returns
     * the indices of this list.
     */
    fun notifyViewOfNewWeddingPhotos(weddingPhotoCompleteList: List<WeddingPhotoInterface>) {
        mainPhotoRollRecyclerAdapter.setWeddingPhotoInterfaceList(weddingPhotoCompleteList)
        mainPhotoRollRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * Returns NO_POSITION (-1) whenever no month page is fully visible.
     */
    fun getMainOutterRecyclerDisplayPosition(): Int {
        return mainOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
    }

    /**
     * Jumps without animation; compare smoothScrollMainOutterRecyclerToPosition.
     */
    fun scrollMainOutterRecyclerToPostion(postion: Int) {
        mainOutterLinearLayoutManager.scrollToPosition(postion)
    }

    /**
     * Keeps a neighbour of the target dot in view. With f as the first fully visible dot: if
     * position ≤ f + 1 and f > 0, it scrolls to f − 1 to uncover one more dot on the left;
     * otherwise it scrolls to position + 1. Example: with f = 5, position 6 scrolls to 4 and
     * position 9 scrolls to 10. When f is 0 or -1, the else branch is always taken.
     */
    fun scrollDotIndicatorRecyclerToPositionIfNeeded(position: Int) {
        var firstVisibleItemPositionCompletelyDisplayed = mainDotLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
        if (position <= firstVisibleItemPositionCompletelyDisplayed + 1 && firstVisibleItemPositionCompletelyDisplayed > 0){
            findViewById<RecyclerView>(R.id.mainDotIndicatorRecyclerView).scrollToPosition( firstVisibleItemPositionCompletelyDisplayed - 1 )
        } else {
            findViewById<RecyclerView>(R.id.mainDotIndicatorRecyclerView).scrollToPosition( position + 1 )
        }
    }

    fun setDotIndicatorRecyclerPosition(position: Int) {
        findViewById<RecyclerView>(R.id.mainDotIndicatorRecyclerView).scrollToPosition(position)
    }

    fun smoothScrollDotIndicatorRecyclerToPosition(position: Int){
        findViewById<RecyclerView>(R.id.mainDotIndicatorRecyclerView).smoothScrollToPosition(position)
    }

    fun smoothScrollMainOutterRecyclerToPosition(position: Int){
        findViewById<RecyclerView>(R.id.mainOutterRecyclerView).smoothScrollToPosition(position)
    }

    fun setBrideAndGroomNames( names: String) {
        findViewById<TextView>(R.id.mainBrideGroomTextView).text = names
    }

    fun setDaysUntilWedding(value: String ) {
        findViewById<TextView>(R.id.mainDaysToWeddingTextView).text = value
    }

    /**
     * The ring and wedding-day header are shown or faded on every call, even if the month flag has
     * not changed since the last call.
     */
    fun notifyViewOfNewDisplayMonth(displayMonth: String, displayYear: String, isWeddingMonth: Boolean ) {
        if( isWeddingMonth ) {
            findViewById<ImageView>(R.id.ringImageView).visibility = View.VISIBLE
            animateIntoWeddingDayHeader()
        } else {
            findViewById<ImageView>(R.id.ringImageView).visibility = View.GONE
            animateOutOfWeddingDayHeader()
        }

        // Compares alpha for exact equality with 1.0, so a header still mid-fade at 0.99 starts
        // the fade again.
        val isHeaderVisibile = findViewById<ConstraintLayout>(R.id.monthYearTextViewContainer).alpha == 1.0f
        if (!isHeaderVisibile){
            // ViewPropertyAnimator starts by itself, so no start call is needed.
            findViewById<ConstraintLayout>(R.id.monthYearTextViewContainer)
                .animate()
                .alpha(1f)
                .setDuration(100)
        }
        findViewById<TextView>(R.id.monthTextView).text = displayMonth
        findViewById<TextView>(R.id.yearTextView).text = displayYear
    }

    /**
     * Fades the wedding-day background and hearts out and drops the hearts by
     * header_wedding_gradient_translationy. animateIntoWeddingDayHeader brings them back to alpha
     * 1 and 0.15 and translationY 0.
     */
    private fun animateOutOfWeddingDayHeader(){
        val animator = ObjectAnimator.ofFloat(findViewById(R.id.weddingDayBackgroundHeaderImageView), "alpha", 0f)
        val animator2 = ObjectAnimator.ofFloat(findViewById(R.id.weddingDayHeartsHeaderImageView), "alpha", 0f)
        val animator3 = ObjectAnimator.ofFloat(findViewById(R.id.weddingDayHeartsHeaderImageView), "translationY", resources.getDimension(R.dimen.header_wedding_gradient_translationy))
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animator, animator2, animator3)
        animatorSet.start()
    }

    private fun animateIntoWeddingDayHeader(){
        val animator = ObjectAnimator.ofFloat(findViewById(R.id.weddingDayBackgroundHeaderImageView), "alpha", 1f)
        val animator2 = ObjectAnimator.ofFloat(findViewById(R.id.weddingDayHeartsHeaderImageView), "alpha", 0.15f)
        val animator3 = ObjectAnimator.ofFloat(findViewById(R.id.weddingDayHeartsHeaderImageView), "translationY", 0f)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animator, animator2, animator3)
        animatorSet.start()
    }

    /**
     * Animates the bar from its current progress to the new value over 500 ms and writes each
     * frame's value to the label, so for 42 the label counts up to "42%". At exactly 100, the
     * label is hidden and the completed image shown right away while the bar is still animating.
     */
    fun notifyViewOfNewCompletionPercent(completionPercent: Int) {
        val progressBarAnimation = ObjectAnimator.ofInt(findViewById(R.id.progressBar),"progress",findViewById<ProgressBar>(R.id.progressBar).progress, completionPercent)
        progressBarAnimation.duration = 500 // 0.5 second
        progressBarAnimation.interpolator = DecelerateInterpolator()
        progressBarAnimation.addUpdateListener { animation ->
            findViewById<TextView>(R.id.percentCompleteTextView).text = String.format("%.0f%%", (animation.animatedValue as? Int)?.toFloat() ?: 0f)
        }
        progressBarAnimation.start()
        if (completionPercent == 100){
            findViewById<TextView>(R.id.percentCompleteTextView).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.completedProgressBarImageView).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.percentCompleteTextView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.completedProgressBarImageView).visibility = View.GONE
        }
    }

    /**
     * Gives the same result as getMainOutterRecyclerDisplayPosition and
     * notifyViewRetrieveCurrentOutterViewHolderPosition: the first completely visible page, or -1.
     */
    fun getVisibleOutterRecyclerPostion(): Int {
        return mainOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
    }

    fun notifyViewOfMusicFragmentUIUpdateRequest() {
        mainPresenter.notifyPresenterUIUpdateRequestFromMusicFragment()
    }

    /**
     * Maps the sheet's slide offset s (0 collapsed, 1 expanded, negative toward hidden) onto the
     * roll and overlays; negative offsets change nothing. The roll gets translationY = bottom
     * margin − added translation × s and alpha 1 − s. The overlays get 1 − 2s, which reaches 0 at
     * s = 0.5. Example: s = 0.25 gives the roll alpha 0.75 and the overlays 0.5.
     */
    fun notifyViewOfTranslationInAdapter(slideOffset: Float) {
        if (slideOffset >= 0f){
            val slideOffsetInverted = 1 - slideOffset
            findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).translationY = (resources.getDimension(R.dimen.main_photo_roll_added_translation)*(slideOffsetInverted-1)) + photoItemBlank2BottomMargin
            findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).alpha = slideOffsetInverted
            findViewById<ImageView>(R.id.mainPhotoRollMusicButton).alpha = (slideOffsetInverted - (1 - slideOffsetInverted))
            // The button lies above the sheet: once faded out it lets the sheet have the touch.
            findViewById<ImageView>(R.id.mainPhotoRollMusicButton).isClickable = slideOffset < 0.5f
            findViewById<ImageView>(R.id.mainMenuButton).alpha = (slideOffsetInverted - (1 - slideOffsetInverted))
            findViewById<TextView>(R.id.mainBrideGroomTextView).alpha = (slideOffsetInverted - (1 - slideOffsetInverted))
            findViewById<ImageView>(R.id.mainCountdownBanner).alpha = (slideOffsetInverted - (1 - slideOffsetInverted))
            findViewById<TextView>(R.id.mainDaysToWeddingTextView).alpha = (slideOffsetInverted - (1 - slideOffsetInverted))
        }
    }

    fun notifyViewOfOutterAdapterDataSetChange() {
        mainOutterRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * The visibility check keeps the slide-out from replaying when the banner is already gone.
     */
    fun notifyViewOfHideOverdueQuickScroll() {
        if (findViewById<ConstraintLayout>(R.id.overdueTodoConstraintLayout).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.overdueTodoConstraintLayout).startAnimation(slideLeft)
            findViewById<ConstraintLayout>(R.id.overdueTodoConstraintLayout).visibility = View.GONE
        }
    }

    /**
     * The count text is updated on every call, but the slide-in plays only when the banner was
     * GONE, not when it was INVISIBLE.
     */
    fun notifyViewOfDisplayOverdueQuickScroll(displayValue: String ) {
        findViewById<TextView>(R.id.numberOfOverdueTodoTextView).text = displayValue
        if (findViewById<ConstraintLayout>(R.id.overdueTodoConstraintLayout).visibility == View.GONE) {
            findViewById<ConstraintLayout>(R.id.overdueTodoConstraintLayout).startAnimation(slideRight)
            findViewById<ConstraintLayout>(R.id.overdueTodoConstraintLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Scrolls the roll so the first visible item's top moves to the list top, shifted by
     * photoRollOffset and half the side margin, easing out with photoRollInterpolatorFactor.
     * Example: item y −120, offset 30 and margin 40 give a scroll of −70 px. Nothing happens if
     * that holder is not bound.
     */
    fun notifyViewToScrollToFirstVisiblePhotoInRoll() {
        val photoRollRecycler = findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView)
        val firstVisible = mainPhotoRollLinearLayoutManager.findFirstVisibleItemPosition()
        // NO_POSITION (-1) means the roll has no laid-out items.
        if (firstVisible > -1){
            photoRollRecycler.findViewHolderForAdapterPosition(firstVisible)?.let {
                photoRollRecycler.smoothScrollBy(0, it.itemView.y.toInt() + photoRollOffset + (photoItemSideMargin/2).toInt(), DecelerateInterpolator(photoRollInterpolatorFactor) )
            }
        }
    }

    fun notifyViewToGetFirstVisiblePhotoInRoll(): Int {
        return mainPhotoRollLinearLayoutManager.findFirstVisibleItemPosition()
    }

    /**
     * Places newPostion with its top photoRollOffset pixels below the top of the list, without
     * animation.
     */
    fun notifyViewToScrollToPhotoPositionInRoll(newPostion: Int) {
        mainPhotoRollLinearLayoutManager.scrollToPositionWithOffset(newPostion, photoRollOffset )
    }

    /**
     * Walks back from the first fully visible roll item to the nearest WeddingPhoto entry. It
     * returns −1 if no photo precedes it or nothing is fully visible, and returns an out-of-range
     * index unchanged. Example: for entries [other, WeddingPhoto, other, other] starting at 3, it
     * steps to 2 and then stops at 1.
     */
    private fun getSnapToPhotoPosition(): Int {
        val weddingPhotoInterfaceList: List<WeddingPhotoInterface> = mainPhotoRollRecyclerAdapter.getWeddingPhotoInterfaceList()
        var firstVisiblePhotoInRoll = mainPhotoRollLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
        while(firstVisiblePhotoInRoll >= 0 && firstVisiblePhotoInRoll < weddingPhotoInterfaceList.size && weddingPhotoInterfaceList[firstVisiblePhotoInRoll] !is WeddingPhoto ) {
            firstVisiblePhotoInRoll -= 1
        }
        return firstVisiblePhotoInRoll
    }

    /**
     * Moves the sheet through view translation only; the behavior's state is left unchanged.
     */
    fun notifyViewToUpdateBottomSheetTranslationY(translation: Float) {
        findViewById<ConstraintLayout>(R.id.mainBottomSheetConstraintLayout).translationY = translation
    }

    /**
     * The state is a BottomSheetBehavior STATE_ constant chosen by the presenter.
     */
    fun notifyViewToSetBottomSheetState(state: Int) {
        bottomSheetBehavior.state = state
    }

    /**
     * Builds a new SpringAnimation on the sheet for the given property on each call. A damping
     * ratio of 0.72 is below 1, so the sheet overshoots slightly before settling, and a stiffness
     * of 350 sets how fast it moves. animateToFinalPosition also starts the animation.
     */
    fun notifyViewToGenerateAndStartBottomSheetAnimation(animationType: DynamicAnimation.ViewProperty, animationPosition: Float) {
        val springForce = SpringForce()
        springForce.dampingRatio = 0.72f
        springForce.stiffness = 350f
        val springAnim = SpringAnimation(findViewById<ConstraintLayout>(R.id.mainBottomSheetConstraintLayout), animationType);
        springAnim.spring = springForce
        springAnim.animateToFinalPosition(animationPosition)
    }

    /**
     * Unlike the current-position getters, this uses the first partly visible page.
     */
    fun notifyViewToRetrieveOutterAdapterPosition(): Int {
        return mainOutterLinearLayoutManager.findFirstVisibleItemPosition()
    }

    fun notifyViewToRetrieveOutterAdapterPositionToRebind(): Int {
        return outterAdapterPositionToRebind
    }

    fun notifyViewToUpdateOutterAdapterPosition(position: Int) {
        mainOutterRecyclerAdapter.notifyItemChanged(position)
    }

    fun notifyViewToUpdateOutterAdapterRange(start: Int, count: Int) {
        mainOutterRecyclerAdapter.notifyItemRangeChanged(start, count)
    }

    fun notifyViewToUpdateOutterAdapterPositionToRebind(position: Int) {
        outterAdapterPositionToRebind = position
    }

    /**
     * Smooth-scrolls the current page's inner list up by its present scroll offset, which brings
     * it back to the top.
     */
    fun notifyViewResetInnerRecyclerScrollY() {
        val outterViewHolder = findCurrentOutterViewHolder()
        if (outterViewHolder is MainOutterRecyclerAdapter.ViewHolderMainMonth){
            outterViewHolder.getRecyclerView().smoothScrollBy( 0, - outterViewHolder.getRecyclerView().computeVerticalScrollOffset(), AccelerateDecelerateInterpolator())
        }
    }

    /**
     * Only the inner list of the page found by findCurrentOutterViewHolder is told about the
     * change.
     */
    fun notifyViewToUpdateTodo(adapterPosition: Int) {
        val outterViewHolder = findCurrentOutterViewHolder()
        if (outterViewHolder != null && outterViewHolder is MainOutterRecyclerAdapter.ViewHolderMainMonth){
            val innerRecyclerAdapter = outterViewHolder.getMainInnerRecyclerAdapter()
            innerRecyclerAdapter.notifyItemChanged(adapterPosition)
        }
    }

    fun notifyViewToRetrieveOutterAdapterList(): List<MainMonthInterface> {
        return mainOutterRecyclerAdapter.getMMainMonthInterfaceList()
    }

    fun notifyViewRetrieveCurrentOutterViewHolderPosition(): Int {
        return mainOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
    }

    /**
     * Number of blank items that fit into the screen height, truncated: 2000 px over 300 px items
     * gives 6.
     */
    fun notifyViewRetrieveNumberOfBlankPhotos() : Int {
        return (SLUtils.getScreenHeight(this) / resources.getDimension(R.dimen.main_blank_photo_roll_item_height)).toInt()
    }

    /**
     * Rebinds every page except the current one, c, in two ranges. Example: c = 3 out of 10 pages
     * rebinds [0, 3) and then 6 items starting at 4, which are positions 4 to 9. With c = 0 the
     * first range is empty; with c = −1, when no page is fully visible, nothing is done.
     */
    fun notifyViewRefreshAllNonVisibleOutterViewHolders() {
        val currentIndex = notifyViewRetrieveCurrentOutterViewHolderPosition()
        if (currentIndex > -1){
            val numberOfViewHolders = mainOutterRecyclerAdapter.getMMainMonthInterfaceList().size
            notifyViewToUpdateOutterAdapterRange(0, currentIndex)
            notifyViewToUpdateOutterAdapterRange(currentIndex+1, numberOfViewHolders - currentIndex - 1)
        }
    }

    /**
     * Uses the first partly visible position, so during a swipe it names the leftmost of the pages
     * on screen. It returns null when there is no position or the holder is not bound.
     */
    private fun findCurrentOutterViewHolder(): RecyclerView.ViewHolder? {
        val firstVisiblePosition = mainOutterLinearLayoutManager.findFirstVisibleItemPosition()
        if (firstVisiblePosition != RecyclerView.NO_POSITION){
            return findViewById<RecyclerView>(R.id.mainOutterRecyclerView).findViewHolderForAdapterPosition(firstVisiblePosition)
        } else {
            return null
        }
    }

    fun notifyViewRetrievePhotoRollList(): List<WeddingPhotoInterface> {
        return mainPhotoRollRecyclerAdapter.getWeddingPhotoInterfaceList()
    }

    fun notifyViewOfNewImage(bitmap: Bitmap){

    }

    /**
     * Returns the y of item 0's view inside the roll, but only while item 0 is the first visible
     * item and is bound; otherwise it returns null.
     */
    fun notifyViewToGetHeightOfFirstBlankPhotoIfAvailable(): Float? {
        val displayPosition = mainPhotoRollLinearLayoutManager.findFirstVisibleItemPosition()
        if (displayPosition == 0){
            val viewHolderToGivePhotoHeightTo = findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView).findViewHolderForAdapterPosition(displayPosition)
            if (viewHolderToGivePhotoHeightTo != null){
                return viewHolderToGivePhotoHeightTo.itemView.y
            }
        }
        return null
    }

    /**
     * The range runs from 0 up to the list size, excluding the size; an empty list gives an empty
     * range.
     */
    fun notifyViewToGetPhotoRollIntRange(): IntRange {
        return mainPhotoRollRecyclerAdapter.getWeddingPhotoInterfaceList().indices
    }
}
