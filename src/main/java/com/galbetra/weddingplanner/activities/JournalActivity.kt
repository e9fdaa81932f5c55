/*
 * Shows the wedding journal as a list in a RecyclerView and passes every lifecycle, toolbar and
 * menu event to a JournalPresenter. The presenter then calls this activity's public methods to
 * show data, toggle the empty-state image and open other screens. onCreate sets up the views and
 * the adapter before it creates the presenter, so the adapter already exists when
 * displayJournalDataList first uses it. Results from the rate screen come back through
 * onActivityResult and are handed to the presenter.
 */
package com.galbetra.weddingplanner.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursingkotlin.utils.HeaderItemDecoration
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.JournalAdapter
import com.galbetra.weddingplanner.model.WeddingJournal
import com.galbetra.weddingplanner.model2.DataInterface
import com.galbetra.weddingplanner.presenter.JournalPresenter

class JournalActivity : AppCompatActivity() {
    lateinit var layoutManager: LinearLayoutManager
    lateinit var adapter: JournalAdapter
    lateinit var journalPresenter: JournalPresenter

    var exitActivityAfterReturningFromRateMessageActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journal)

        setupToolbar()
        // The click lambda reads journalPresenter only when the button is tapped, so registering
        // it before the presenter is assigned below does not touch an uninitialised lateinit.
        setupListeners()
        initRecyclerView()

        journalPresenter = JournalPresenter(this)
        journalPresenter.notifyPresenterOfOnCreate()

        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_hold)

        // The listener removes itself after its first call, so the presenter hears about the first
        // completed layout pass only once rather than on every later relayout.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        journalPresenter.notifyPresenterOfOnGlobalLayout()
                        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
    }

    private fun setupListeners(){
        findViewById<ImageView>(R.id.journalToolbarBackButton)
                .setOnClickListener( {journalPresenter.notifyPresenterOfBackButtonClick()})
    }

    fun notifyViewStartRateAppActivity(){
        // The request code is the value onActivityResult matches so that this screen's result
        // reaches the presenter.
        startActivityForResult(Intent(this, RateMessageActivity::class.java), AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS)
    }

    private fun setupToolbar(){
        setSupportActionBar(findViewById(R.id.journalToolbar))
        val supportActionBar = supportActionBar
        val titleTextView = findViewById<TextView>(R.id.journalTitleTextView)

        // The toolbar title is moved into the custom TextView, falling back to the string resource
        // when there is no action bar or no title. The action bar's own title is then blanked so
        // the text is not drawn twice.
        titleTextView.text = supportActionBar?.title ?: getString(R.string.title_activity_journal)
        supportActionBar?.title = ""
    }

    override fun onResume() {
        super.onResume()
        journalPresenter.notifyPresenterOfOnResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        journalPresenter.notifyPresenterOfOnDestroy()
    }

    private fun initRecyclerView() {
        layoutManager = LinearLayoutManager(this.applicationContext)
        findViewById<RecyclerView>(R.id.journalRecycler).layoutManager = layoutManager
        // The adapter gets the activity itself, which it can use to call back, for example
        // notifyActivityOfJournalImageClicked.
        adapter = JournalAdapter(this)
        findViewById<RecyclerView>(R.id.journalRecycler).adapter = adapter
        findViewById<RecyclerView>(R.id.journalRecycler).addItemDecoration(HeaderItemDecoration(findViewById<RecyclerView>(R.id.journalRecycler),
                adapter))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_journal, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            R.id.menu_journal -> {
                // Returning true marks the item as handled, so the superclass never sees it.
                journalPresenter.notifyPresenterOfAddJournalClick()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Expects one of the View visibility constants such as VISIBLE or GONE.
     */
    fun setEmptyJournalImageViewVisibility(visiblity: Int){
        findViewById<ImageView>(R.id.emptyJournalImageView).visibility = visiblity
    }

    fun displayJournalDataList(journalDataList: ArrayList<DataInterface>){
        // Replaces the whole list and redraws every row, since notifyDataSetChanged reports no
        // finer-grained changes.
        adapter.journalDateDataList = journalDataList
        adapter.notifyDataSetChanged()
    }

    fun notifyActivityOfJournalImageClicked(entry: WeddingJournal?){
        // A null entry is silently ignored and the presenter is not told.
        entry?.apply { journalPresenter.notifyPresenterOfJournalImageClick(entry) }
    }

    fun startPhotoViewerActivity(bundle: Bundle) {
        val intent = Intent(this, ViewJournalPhotoActivity::class.java)
                .putExtras(bundle)
        startActivity(intent)
    }


    fun startJournalDialogActivity(entryData: WeddingJournal){
        val intent = Intent(this, JournalDetailActivity::class.java)
        intent.putExtra(JournalDetailActivity.JOURNAL_DIALOG_ENTRY_DATA, entryData)
        startActivity(intent)
    }

    override fun finish() {
        super.finish()
        // The exit transition mirrors the slide-in set in onCreate, and putting it in finish
        // covers every path that closes this screen.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode){
            // Any other request code falls through with no action, and resultCode is passed on
            // unchanged.
            AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS -> { journalPresenter.notifyPresenterOfRateMessageActivityResults(resultCode)}
        }
    }
}
