package com.galbetra.weddingplanner.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.galbetra.babynursingkotlin.utils.HeaderItemDecoration
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.ToDoAdapter
import com.galbetra.weddingplanner.adapters.ToDoSearchAdapter
import com.galbetra.weddingplanner.interfaces.ToDoAdapterListener
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.DataInterface
import com.galbetra.weddingplanner.presenter.ToDoPresenter
import kotlinx.android.synthetic.main.activity_todo.*

class TodoActivity : AppCompatActivity(), ToDoAdapterListener {

    lateinit var toDoPresenter: ToDoPresenter
    lateinit var toDoAdapter: ToDoAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var toDoSearchAdapter: ToDoSearchAdapter
    // Only written and read through the setter and getter near the end of the class; nothing else
    // in this class reads it.
    private var exitActivityAfterReturningFromRateMessageActivity :Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_todo)
        setupToolbar()
        initRecyclerView()
        setupSearch()
        setupListeners()

        toDoPresenter = ToDoPresenter(this)
        todoSearchCancel.setOnClickListener {
            toDoPresenter.notifyPresenterOfSearchCancelClick()
        }

        toDoPresenter.notifyPresenterOfOnCreate()
        // Entry animation; finish plays the matching exit pair.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_hold)

        // The listener removes itself on its first callback, so the presenter gets exactly one
        // layout notification per onCreate, after the views have been measured.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                toDoPresenter.notifyPresenterOfOnGlobalLayout()
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(toDoToolbar)
        // The action bar title is blanked so the activity title appears only in the custom toolbar
        // TextView.
        supportActionBar?.title = ""
        toolbarTitleTextView.text = title
    }

    private fun setupListeners() {
        todoToolbarBackButton.setOnClickListener {
            toDoPresenter.notifyPresenterOfBackButtonClick()
        }
    }

    override fun onResume() {
        super.onResume()
        toDoPresenter.notifyPresenterOfOnResume()
    }

    private fun initRecyclerView() {
        layoutManager = LinearLayoutManager(applicationContext)
        todoRecyclerView.layoutManager = layoutManager
        toDoAdapter = ToDoAdapter(this)
        todoRecyclerView.adapter = toDoAdapter

        // Only the main list gets this decoration; the search list below has none.
        todoRecyclerView.addItemDecoration(HeaderItemDecoration(todoRecyclerView, toDoAdapter))

        todoSearchRecyclerView.layoutManager = LinearLayoutManager(applicationContext)
        toDoSearchAdapter = ToDoSearchAdapter(this)
        todoSearchRecyclerView.adapter = toDoSearchAdapter
    }

    fun notifyViewStartRateAppActivity() {
        val intent = Intent(this, RateMessageActivity::class.java)
        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_todo, menu)
        return true
    }

    // Both handled items return true to consume the event; any other id falls through to the
    // default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                toDoPresenter.notifyPresenterOfBackButtonClick()
                return true
            }
            R.id.menu_todo -> {
                toDoPresenter.notifyPresenterOfSearchClick()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    // The new list is set on the adapter and notifyDataSetChanged rebinds every visible row.
    fun displayToDoDataList(todoDataList: ArrayList<DataInterface>) {
        toDoAdapter.toDoDataList = todoDataList
        toDoAdapter.notifyDataSetChanged()
    }

    fun startTodoDetailActivity(entryData: WeddingTodo) {
        val intent = Intent(this, TodoDetailActivity::class.java).apply {
            putExtra(TodoDetailActivity.TODO_DETAIL_ENTRY_DATA, entryData)

            // An empty _id marks an entry that has no stored id yet: "" sends newEvent, and any
            // other value sends editEvent.
            if (entryData._id.isEmpty()) {
                    putExtra("eventtype", AppConstants.EventType.newEvent.value)
            } else {
            putExtra("eventtype", AppConstants.EventType.editEvent.value)
            }
        }

        startActivity(intent)
    }

    override fun notifyPresenterOfToDoCompleteClick(todo: WeddingTodo?, isChecked : Boolean){
        toDoPresenter.notifyPresenterOfToDoCompleteClick(todo, isChecked)
    }

    override fun notifyPresenterOfEditToDoClick(todo: WeddingTodo?){
        toDoPresenter.notifyPresenterOfEditToDoClick(todo)
    }

    // Lets the presenter read back what the main list currently holds.
    fun getAdapterTodoDataList(): List<DataInterface> {
        return toDoAdapter.toDoDataList
    }

    // Same as above, for the search results list.
    fun getAdapterSearchTodoDataList(): List<WeddingTodo> {
        return toDoSearchAdapter.toDoDataList
    }

    fun displaySearchTodoList(resultTodoDataList: ArrayList<WeddingTodo>) {
        toDoSearchAdapter.toDoDataList = resultTodoDataList
        toDoSearchAdapter.notifyDataSetChanged()
    }

    fun showStandardTodo() {
        // The current query is kept in the SearchView's tag before the search UI is hidden.
        todoSearchEditText.tag = todoSearchEditText.query
        todoSearchRecyclerView.visibility = View.GONE
        todoSearchToolbar.visibility = View.GONE
        todoSearchEmptyLayout.visibility = View.GONE

        todoRecyclerView.visibility = View.VISIBLE
        toDoToolbar.visibility = View.VISIBLE
        toolbarTitleTextView.visibility = View.VISIBLE
    }

    fun showSearchTodoWithResults() {
        todoSearchRecyclerView.visibility = View.VISIBLE
        todoSearchToolbar.visibility = View.VISIBLE
        todoSearchEmptyLayout.visibility = View.GONE
        // INVISIBLE rather than GONE, so the main toolbar keeps its layout space while the search
        // toolbar shows.
        toDoToolbar.visibility = View.INVISIBLE
        toolbarTitleTextView.visibility = View.INVISIBLE
        animateRecycler(todoSearchToolbar.visibility == View.VISIBLE)
    }

    fun showSearchTodoWithoutResults() {
        todoSearchRecyclerView.visibility = View.GONE
        todoSearchToolbar.visibility = View.VISIBLE
        todoSearchEmptyLayout.visibility = View.VISIBLE
        toDoToolbar.visibility = View.INVISIBLE
        toolbarTitleTextView.visibility = View.INVISIBLE
        // As in showSearchTodoWithResults, the argument is true here, so the main list is animated
        // away.
        animateRecycler(todoSearchToolbar.visibility == View.VISIBLE)
    }

    // pivotY 0 makes the list shrink toward its top edge. Cancel is disabled until the animation
    // ends, and the end action hides the list and resets scaleY to 1 so it reappears at full size
    // when showStandardTodo makes it visible again.
    private fun animateRecycler(willBeHidden: Boolean) {
        if (willBeHidden) {
            todoRecyclerView.pivotY = 0f
            todoSearchCancel.isClickable = false

        todoRecyclerView.animate().scaleY(0f).withEndAction {
            todoSearchCancel.isClickable = true
            todoRecyclerView.visibility = View.GONE
            todoRecyclerView.scaleY = 1f
        }.start()
        }

    }

    private fun setupSearch(){
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        todoSearchEditText.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        todoSearchEditText.findViewById<ImageView>(R.id.search_close_btn)?.setPadding(0, 0, 0, 0)
        todoSearchEditText.setIconifiedByDefault(true)
        todoSearchEditText.queryHint = "Search"

        todoSearchEditText.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Only queries of three or more characters reach the presenter: "ab" clears the
                // search, while "abc" starts one.
                if (newText.length > 2){
                    toDoPresenter.notifyPresenterOfSearchInputTextChange(newText)
                }else{
                    toDoPresenter.clearSearch()
                }
                // Returning true marks the text change as handled.
                return true
            }
        })
    }

    fun notifyViewRequestSearchEditTextFocus() {
        // post defers the click until the view is attached; clicking its search_button expands the
        // SearchView, which starts iconified because of setIconifiedByDefault(true).
        todoSearchEditText.post {
            todoSearchEditText.findViewById<ImageView>(R.id.search_button).performClick()
        }
    }

    fun notifyViewScrollToPositionOnInitialLoad(pos: Int) {
        // The dimension resource is in pixels and toInt truncates it; it becomes the gap between
        // the list top and the item at pos.
        layoutManager.scrollToPositionWithOffset(pos, resources.getDimension(R.dimen.dimen_24).toInt())
    }

    override fun getContext(): Context {
       return this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the rate message screen go to the presenter.
        if (requestCode == AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS){
            // Only resultCode is passed on; the returned Intent is ignored.
            toDoPresenter.notifyPresenterOfRateMessageActivityResults(resultCode)
        }
    }

    fun setExitActivityAfterReturningFromRateMessageActivity(value: Boolean){
        exitActivityAfterReturningFromRateMessageActivity = value
    }

    fun getExitActivityAfterReturningFromRateMessageActivity(): Boolean{
        return exitActivityAfterReturningFromRateMessageActivity
    }

    // Exit animation to match the slide-in set in onCreate.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_right)
    }
}
