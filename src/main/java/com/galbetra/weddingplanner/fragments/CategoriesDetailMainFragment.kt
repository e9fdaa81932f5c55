package com.galbetra.weddingplanner.fragments

import android.content.res.ColorStateList
import android.graphics.Point
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.CategoriesActivity
import com.galbetra.weddingplanner.adapters.CategoriesDetailPagerAdapter
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model.WeddingNote
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.model2.DataInterface
import com.galbetra.weddingplanner.utils.SLUtils
import kotlinx.android.synthetic.main.fragment_categories_detail_main.*

class CategoriesDetailMainFragment : Fragment() {

    // Set only by newInstance; it handles back clicks and is passed on to the pager adapter.
    lateinit var listener: CategoriesActivity
    // Stays 0 until the post callback in setupViewPager runs, so any parallax before that moves
    // the image by 0.
    var screenWidth = 0
    // Read on every refreshViews; null gives an empty title.
    var weddingCategory: WeddingCategory? = null
    // Prefix for drawable resource names built in refreshViews.
    var drawableName = ""
    lateinit var adapter: CategoriesDetailPagerAdapter
    // Color resource id for the header tint and title; refreshViews reads it, so it must hold a
    // valid color resource before the view is created.
    var colorId = 0
    var newContact: WeddingContact? = null

    companion object {
        fun newInstance(listener: CategoriesActivity): CategoriesDetailMainFragment {
            val fragment = CategoriesDetailMainFragment ()
            fragment.listener = listener
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_categories_detail_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTransitions()

        // setupViewPager assigns adapter, which onHiddenChanged uses when the fragment is shown
        // again.
        setupViewPager()
        setupViews()
    }

    private fun setupTransitions() {
        // Slides the fragment out toward the bottom over 450 ms when it leaves.
        exitTransition = Slide(Gravity.BOTTOM).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 450
        }

        allowReturnTransitionOverlap = false
        allowEnterTransitionOverlap = true
    }

    private fun setupViews () {
        // Consume all touches so the header background cannot be scrolled by hand
        categoriesDetailScrollView.setOnTouchListener(View.OnTouchListener { _, _ -> true })
        categoriesDetailBackImageView.setOnClickListener { listener.notifyPresenterOnDetailBackClick() }
        refreshViews()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the change to shown matters: fields may have been reassigned while hidden, so the
        // header is rebuilt and each page that exists is told it is visible again.
        if(!hidden) {
            refreshViews()

            adapter.notesFragment?.notifyViewOnShown()
            adapter.contactsFragment?.notifyViewOnShown()
            adapter.todoFragment?.notifyViewOnShown()

        }
    }

    private fun refreshViews() {
        val categoryName = weddingCategory?.categoryName ?: ""
        notifyViewSetTitleText(categoryName)

        // With no attached activity both values are null, so the tint is cleared and the title
        // color is left as it was.
        val color = activity?.let { ContextCompat.getColor(it, colorId) }
        val colorStateList: ColorStateList? = activity?.let { ContextCompat.getColorStateList(it, colorId) }
        categoriesDetailGradientImageView.backgroundTintList = colorStateList
        if (color != null) { categoryDetailTitleTextView.setTextColor(color) }

        // Resources are looked up by name from drawableName, for example "<name>_bg" and
        // "<name>task_1". An unmatched name gives id 0, for which getDrawable throws.
        categoriesDetailImageView.setImageDrawable(activity?.getDrawable(resources.getIdentifier(String.format("%s_bg", drawableName), "drawable", activity?.packageName)))
        categoryDetailIconImageView.setImageDrawable(activity?.getDrawable(resources.getIdentifier(String.format("%stask_1", drawableName), "drawable", activity?.packageName)))
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
    }

    private fun setupViewPager() {
        //Setup ViewPager
        adapter = CategoriesDetailPagerAdapter(childFragmentManager, listener)
        categoriesDetailViewPager.adapter = adapter
        // Puts an 8 dp gap between pages.
        activity?.let { categoriesDetailViewPager.pageMargin = SLUtils.convertDpiToPx(8f, it).toInt() }

        categoriesDetailViewPager.addOnPageChangeListener(parallaxPageChangeListener)
        categoriesDetailImageView.post {
            // Runs once the image view has been laid out
            if (activity == null || activity!!.isFinishing) {
                return@post
            }

            val point = Point()
            activity?.windowManager?.defaultDisplay?.getSize(point)
            screenWidth = point.x
            // The extra 0.2 of width is the room the parallax shift uses: with a 1080 px screen
            // the image is at least 1296 px wide and the shift goes up to 216 px.
            categoriesDetailImageView?.minimumWidth = (screenWidth * 1.2f).toInt()
        }

        setupTabLayout()
    }

    private fun setupTabLayout() {
        // Creates one tab per adapter page, so tabCount follows the adapter's count.
        categoriesDetailTabLayout.setupWithViewPager(categoriesDetailViewPager!!)

        val alltodos = activity?.getDrawable(R.drawable.menu_alltodos)
        alltodos?.setTint(ContextCompat.getColor(categoriesDetailTabLayout!!.context, R.color.white))
        categoriesDetailTabLayout.run {
            for (i in 0 until tabCount) {

                var customViews: Array<View>

                val customTabView = when(i) {
                    1 -> {
                        val inflatedView = layoutInflater.inflate(R.layout.tab_view_notes,  null, false)
                        customViews = arrayOf(inflatedView.findViewById(R.id.notesRadioButton), inflatedView.findViewById(R.id.notesTabSelectorButton))
                        inflatedView
                    }
                    2 -> {
                        val inflatedView = layoutInflater.inflate(R.layout.tab_view_contacts,  null, false)
                        customViews = arrayOf(inflatedView.findViewById(R.id.contactsRadioButton), inflatedView.findViewById(R.id.contactsTabSelectorButton))
                        inflatedView
                    }
                    else -> {
                        val inflatedView = layoutInflater.inflate(R.layout.tab_view_todo,  null, false)
                        customViews = arrayOf(inflatedView.findViewById(R.id.todoRadioButton), inflatedView.findViewById(R.id.todoTabSelectorButton))
                        inflatedView
                    }
                }

                getTabAt(i)?.customView = customTabView

                // Clicks on the radio button and the selector button both select tab i.
                customViews.forEach {
                    it.setOnClickListener { getTabAt(i)?.select() }
                }
            }
        }
    }

    fun notifyViewSetTitleText(title: String)  {
        categoryDetailTitleTextView.text = title
    }

    fun notifyViewOfSetTodoList(list: List<DataInterface>) {
        if(list.isEmpty()) {
            adapter.todoFragment?.setNoDataVisibility(View.VISIBLE)
        }
        else {
            adapter.todoFragment?.setNoDataVisibility(View.INVISIBLE)
        }
        adapter.todoFragment?.setList(list)
    }

    fun notifyTodoFragmentRefreshProgress() {
        adapter.todoFragment?.refreshProgress()
    }

    fun notifyViewOfSetNoteList(notesList: List<WeddingNote>) {
        if (notesList.isEmpty()) {
            adapter.notesFragment?.setNoDataVisibility(View.VISIBLE)
        }
        else {
            adapter.notesFragment?.setNoDataVisibility(View.INVISIBLE)
        }
        adapter.notesFragment?.setList(notesList)
    }

    fun notifyViewOfSetContactsList(contacts: List<ContactDataInterface>) {
        adapter.contactsFragment?.setList(contacts)
        if(contacts.isEmpty()) {
            adapter.contactsFragment?.setNoDataVisibility(View.VISIBLE)
        }
        else {
            adapter.contactsFragment?.setNoDataVisibility(View.INVISIBLE)
        }
    }

    val parallaxPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Safe to read here only because the listener is added after setupViewPager assigns
            // the adapter.
            val pageCount = adapter.count.toFloat()
            val parallaxDistance = 0.2f * screenWidth

            // At offset 0 or 1 nothing is written, so after a swipe the image keeps the last value
            // set during the scroll.
            if (positionOffset > 0.0f && positionOffset < 1.0f) {
                // Shifts the image left by the share of the distance for pages already passed,
                // plus this page's share times the offset: with 3 pages and a width of 1080,
                // distance 216, position 1 and offset 0.5 give -(1/3)·216 - 0.5·72 = -108 px.
                categoriesDetailImageView.translationX = -(position.toFloat() / pageCount) * parallaxDistance - positionOffset * (parallaxDistance / pageCount)
            }
        }
        override fun onPageSelected(position: Int) {}
        override fun onPageScrollStateChanged(p0: Int) {}
    }
}
