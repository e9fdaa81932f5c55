package com.galbetra.weddingplanner.presenter

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.TodoActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.executor.DefaultExecutorSupplier
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.DataInterface
import com.galbetra.weddingplanner.model2.DateHeaderModel
import com.galbetra.weddingplanner.utils.SLUtils

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class ToDoPresenter(val todoActivity: TodoActivity) {
    val localDataSource: LocalDataSource
    val dbDataSource: DBDataSource
    val authSource: AuthSource
    /**
     * Set true by notifyPresenterOfOnResume when it queues a load and set false by the load
     * runnable once results are posted, so at most one load is pending at a time.
     */
    val loadingAtomicBoolean: AtomicBoolean

    init {
        this.localDataSource = LocalDataSource.getInstance(this.todoActivity.applicationContext)
        this.dbDataSource = DBDataSource.getInstance(this.todoActivity.applicationContext)
        this.authSource = AuthSource.getInstance()
        this.loadingAtomicBoolean = AtomicBoolean(false)
        // Clears hasShownRate on the shared local data source each time this presenter is
        // constructed.
        this.localDataSource.hasShownRate = false
    }

    fun notifyPresenterOfOnGlobalLayout() {
        processRateMessageAndDisplayIfNeeded(true)
    }

    /**
     * isEnteringModule is true from the global-layout callback and false from the back press; when
     * SLUtils says yes, the rate screen is started here and the same answer is returned to the
     * caller.
     */
    private fun processRateMessageAndDisplayIfNeeded(isEnteringModule: Boolean): Boolean {
        val applicationContext = this.todoActivity.applicationContext
        val rateKey = this.todoActivity.getString(R.string.rate_todo_key)
        val shouldDisplayRateMessage =
            SLUtils.shouldDisplayRateMessageAfterCheckingAllFlags(applicationContext, rateKey, isEnteringModule)

        if (shouldDisplayRateMessage) {
            this.todoActivity.notifyViewStartRateAppActivity()
        }

        return shouldDisplayRateMessage
    }

    fun notifyPresenterOfEditToDoClick(weddingTodo: WeddingTodo?) {
        if (weddingTodo != null) {
            this.todoActivity.startTodoDetailActivity(weddingTodo)
        }
    }

    fun notifyPresenterOfToDoCompleteClick(weddingTodo: WeddingTodo?, isChecked: Boolean) {
        if (weddingTodo != null) {

            if (isChecked) {
                weddingTodo.completedDate = Date()
            } else {
                weddingTodo.completedDate = null
            }

            dbDataSource.saveModel(weddingTodo)
        }
    }

    /**
     * When the rate screen is shown, finishing waits until it returns (see
     * notifyPresenterOfRateMessageActivityResults); otherwise the activity finishes at once.
     */
    fun notifyPresenterOfBackButtonClick() {
        val shouldDisplayRatingMessage = processRateMessageAndDisplayIfNeeded(false)

        if (shouldDisplayRatingMessage)
            todoActivity.setExitActivityAfterReturningFromRateMessageActivity(true)
        else
            this.todoActivity.finish()
    }

    fun notifyPresenterOfRateMessageActivityResults(resultCode: Int) {
        // The flag is only set by a back press, so a rate screen opened on entering leaves the
        // activity open; clearing it before finish keeps a later result from closing it again.
        if (this.todoActivity.getExitActivityAfterReturningFromRateMessageActivity()) {
            this.todoActivity.setExitActivityAfterReturningFromRateMessageActivity(false)
            this.todoActivity.finish()
        }
    }

    fun notifyPresenterOfOnCreate() {

    }

    fun notifyPresenterOfOnResume() {
        // compareAndSet lets only the first caller start a load; a resume while one is still
        // running does nothing.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(getTodoDataInitialLoadRunnable())
        }
    }

    private fun getTodoDataInitialLoadRunnable(): Runnable {

        // Holds the activity and presenter weakly so the background task does not keep them alive;
        // if the presenter is gone, run does nothing.
        return object : Runnable {

            val todoActivity = WeakReference(this@ToDoPresenter.todoActivity)
            val presenter = WeakReference(this@ToDoPresenter)

            override fun run() {
                val presenter = this.presenter.get()
                presenter?.let {

                    processToDoDBAndDisplay(it)

                    // Reset after the display work has been posted with runOnUiThread, not after
                    // it has run on the UI thread.
                    it.loadingAtomicBoolean.set(false)
                }
            }

            private fun processToDoDBAndDisplay(presenter: ToDoPresenter) {
                // Within one due date, ids compare as numbers, so "2" comes before "10"; an id
                // that is null or not an integer maps to null, and compareBy orders nulls before
                // any value.
                val weddingTodoList = presenter.dbDataSource.getWeddingTodoList()
                // Sort by due date, then by the numeric default todo id
                weddingTodoList.sortWith(
                    compareBy<WeddingTodo> { it.dueDate }
                        .thenBy { it.defaultToDoID?.toIntOrNull() }
                )

                createAndMergeTodoDateDataList(weddingTodoList, presenter)
            }

            private fun createAndMergeTodoDateDataList(weddingToDoList: MutableList<WeddingTodo>, presenter: ToDoPresenter) {

                generateToDoDataInterfaceList(weddingToDoList, presenter)
            }

            private fun generateToDoDataInterfaceList(weddingTodoList: MutableList<WeddingTodo>, presenter: ToDoPresenter) {

                val resultDataInterfaceList = ArrayList<DataInterface>()
                var firstIncompleteWeddingTodoIndex = -1

                var lastDateHeaderModelInResultList: DateHeaderModel? = null
                val calendar = Calendar.getInstance()

                for (weddingTodo in weddingTodoList) {

                    calendar.time = weddingTodo.dueDate

                    // Load the WeddingCategory
                    weddingTodo.weddingCategoryObject = presenter.dbDataSource.getWeddingCategory(weddingTodo.weddingCategory)
                    weddingTodo.categoryIconId = SLUtils.getCategoryIconIdWith(weddingTodo.weddingCategoryObject?.categoryName)

                    // Calendar.MONTH is zero-based (January is 0), so headers carry months 0 to
                    // 11.
                    val currentMonth = calendar.get(Calendar.MONTH)
                    val currentYear = calendar.get(Calendar.YEAR)

                    if (lastDateHeaderModelInResultList == null) {

                        lastDateHeaderModelInResultList = DateHeaderModel(currentMonth, 1, currentYear)
                        resultDataInterfaceList.add(lastDateHeaderModelInResultList)
                    } else {

                        // Check if Month/Year don't match..if so, then create
                        if (lastDateHeaderModelInResultList.month != currentMonth || lastDateHeaderModelInResultList.year != currentYear) {
                            lastDateHeaderModelInResultList = DateHeaderModel(currentMonth, 1, currentYear)
                            resultDataInterfaceList.add(lastDateHeaderModelInResultList)
                        }
                    }

                    resultDataInterfaceList.add(weddingTodo)

                    if (firstIncompleteWeddingTodoIndex == -1) {

                        if (weddingTodo.completedDate == null) {
                            // If we have found first incomplete wedding todo, then capture its index so we can scroll to it when the user comes to view
                            // the todo screen for the first time
                            firstIncompleteWeddingTodoIndex = resultDataInterfaceList.size - 1
                        }
                    }
                }

                // If the activity has been collected, the built list is dropped; the display runs
                // on the UI thread and is skipped while the activity is finishing.
                val todoActivity = this.todoActivity.get()

                todoActivity?.let { todoActivityNN ->
                    todoActivityNN.runOnUiThread {

                        if (todoActivityNN.isFinishing == false) {
                            todoActivityNN.displayToDoDataList(resultDataInterfaceList)
                            todoActivityNN.notifyViewScrollToPositionOnInitialLoad(firstIncompleteWeddingTodoIndex)
                        }
                    }
                }
            }
        }
    }

    fun notifyPresenterOfSearchClick() {
        displayCorrectSearchScreen()
        todoActivity.notifyViewRequestSearchEditTextFocus()
    }

    /**
     * The screen is chosen from the search adapter's list, so an empty match list shows the
     * no-results view.
     */
    private fun displayCorrectSearchScreen() {
        if (todoActivity.getAdapterSearchTodoDataList().isEmpty())
            todoActivity.showSearchTodoWithoutResults()
        else
            todoActivity.showSearchTodoWithResults()
    }

    fun clearSearch() {
        todoActivity.toDoSearchAdapter.toDoDataList.clear()
        todoActivity.toDoSearchAdapter.notifyDataSetChanged()
    }

    fun notifyPresenterOfSearchCancelClick() {
        todoActivity.showStandardTodo()
    }

    /**
     * Only WeddingTodo entries of the main list are searched, so headers never match; empty input
     * shows an empty result list.
     */
    fun notifyPresenterOfSearchInputTextChange(newInputText: String) {

        if (newInputText.isEmpty()) {
            todoActivity.displaySearchTodoList(ArrayList<WeddingTodo>())
        } else {

            val matchingTodoList = ArrayList<WeddingTodo>()

            for (dataInterface in todoActivity.getAdapterTodoDataList()) {
                if (dataInterface is WeddingTodo) {
                    val weddingTodo = dataInterface

                    // With a space or comma, every piece must appear in the name, ignoring case:
                    // "cake, order" splits into "cake", "" and "order", and the empty piece
                    // matches any name.
                    if (newInputText.contains("[ ,]".toRegex())) {
                        val subwordList = newInputText.split("[ ,]".toRegex())
                        var matchesAllSubwords = true
                        for (subword in subwordList) {
                            if (!weddingTodo.toDoName.contains(subword, ignoreCase = true)) {
                                matchesAllSubwords = false
                            }
                        }
                        if (matchesAllSubwords) {
                            matchingTodoList.add(weddingTodo)
                        }
                    } else {
                        if (weddingTodo.toDoName.contains(newInputText, ignoreCase = true)) {
                            matchingTodoList.add(weddingTodo)
                        }
                    }
                }
            }

            todoActivity.displaySearchTodoList(matchingTodoList)
        }

        // Runs after either branch so the shown screen follows the list just handed to the
        // activity.
        displayCorrectSearchScreen()
    }
}
