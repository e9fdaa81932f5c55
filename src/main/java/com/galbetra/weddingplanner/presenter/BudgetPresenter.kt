/*
 * Presenter for the budget list screen, which shows a total header followed by budget items sorted
 * largest first. On resume it reads every item from DBDataSource; if any has a positive amount the
 * header and items are merged and shown, otherwise the view is asked to prompt for a total.
 * Entering a total rebuilds the default categories from the initial-data JSON, scales each one's
 * percentage by the total, and replaces the stored items in one batch. The id of an item created
 * on the detail screen is kept on the activity so the list can scroll to it and highlight it. A
 * rate prompt may appear on entry and on back; when it appears on back, finishing waits for its
 * result.
 */
package com.galbetra.weddingplanner.presenter

import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.BudgetActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.WeddingBudgetItem
import com.galbetra.weddingplanner.model2.BudgetDataInterface
import com.galbetra.weddingplanner.model2.BudgetHeaderModel
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.DecimalFormat
import java.util.Collections
import com.couchbase.lite.TransactionalTask
import org.json.JSONException
import org.json.JSONObject

class BudgetPresenter constructor(val budgetActivity: BudgetActivity){

    val localDataSource : LocalDataSource = LocalDataSource.getInstance(budgetActivity.applicationContext)
    val dbDataSource = DBDataSource.getInstance(budgetActivity.applicationContext)
    val authSource : AuthSource = AuthSource.getInstance()
    val moneyFormat = DecimalFormat("##,###,###")

    init{
        // Cleared every time the presenter is built, so the rate flag starts false for each new
        // screen instance.
        localDataSource.hasShownRate = false
    }

    fun notifyPresenterOfOnGlobalLayout(){
        processRateMessageAndDisplayIfNeeded(true)
    }

    /**
     * isEnteringModule separates entry from back press for SLUtils' checks; returns true only when
     * the rate activity was started.
     */
    private fun processRateMessageAndDisplayIfNeeded(isEnteringModule : Boolean) : Boolean{
        return if (SLUtils.shouldDisplayRateMessageAfterCheckingAllFlags(
                budgetActivity.applicationContext,
                budgetActivity.getString(R.string.rate_budget_key),
                isEnteringModule
            )
        ) {
            budgetActivity.notifyViewStartRateAppActivity()
            true
        } else {
            false
        }
    }

    fun notifyPresenterOfAddBudgetClick(){
        // The new item goes straight to the detail screen, whose Done handler saves it.
        val budgetToAdd = dbDataSource.createNewWeddingBudgetItem()
        budgetActivity.startBudgetDetailActivity(budgetToAdd)
    }

    fun notifyPresenterOfEditBudgetClick(budgetItem : WeddingBudgetItem?){
        if(budgetItem != null) {
            budgetActivity.startBudgetDetailActivity(budgetItem)
        }
    }

    fun notifyPresenterToFormatBudget(budget : String): String{
        return SLUtils.formatMoneyStringForBudget(moneyFormat,budget)
    }

    fun notifyPresenterFormatBudgetForAdapter(number: Number): String {
        // Math.round on a Float yields an Int, so 1234.5 becomes 1235 and the result is "$ 1,235",
        // with a space after the dollar sign.
        val newNumber = Math.round(number.toFloat())
        val formatted = moneyFormat.format(newNumber)
        return String.format("$ %s", formatted)
    }

    fun notifyPresenterOfTotalBudgettClick(budgetHeaderModel: BudgetHeaderModel?){
        if(budgetHeaderModel != null) {
            budgetActivity.startTotalBudgetDetailActivity(budgetHeaderModel.totalBudget)
        }
    }

    fun notifyPresenterOfEnterYourBudgetClick(){
        budgetActivity.displayBudgetInput()
    }

    fun notifyPresenterOfNewBudget(newBudgetString : String?){
        if(newBudgetString != null) {
            val budgetInt = newBudgetString.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0
            // Totals under 100 are rejected, as is a string without digits or beyond the int range
            // (read as 0).
            if (budgetInt < AppConstants.BUDGET_MIN_AMOUNT) {
                budgetActivity.notifyViewInvalidAmount()
            } else {
                budgetActivity.notifyViewToHideKeyboard()
                // Order matters: items are rebuilt and stored first, then reread and displayed,
                // then the list is animated.
                calculateNewBudget(budgetInt)
                processBudgetDBAndSetAdapterIfNeeded()
                budgetActivity.notifyViewToAnimateRecycler()
            }
        }
    }

    private fun generateBudgetData(): List<WeddingBudgetItem> {
        return try {
            // Any failure, from a missing resource to malformed JSON, prints the stack trace and
            // returns an empty list, so the recalculation then saves no new items.
            val initialDataJSON = SLUtils.generateInitialDataJObject(budgetActivity.resources,budgetActivity.packageName)
            generateInitialDataDefaultBudgetItems(initialDataJSON)
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList()
        }
    }

    @Throws(JSONException::class)
    private fun generateInitialDataDefaultBudgetItems(jObject: JSONObject): List<WeddingBudgetItem> {
        // Each element must hold Category, Percent and Description; a missing key throws
        // JSONException, which generateBudgetData catches.
        val defaultBudgetItemsJArray = jObject.getJSONArray("DefaultBudgetItems")
        val toReturn = ArrayList<WeddingBudgetItem>(defaultBudgetItemsJArray.length())
        for (x in 0 until defaultBudgetItemsJArray.length()) {
            val budgetItemJObjectX = defaultBudgetItemsJArray.getJSONObject(x)
            val newWeddingBudgetItem = dbDataSource.createNewWeddingBudgetItem()
            newWeddingBudgetItem.itemName = budgetItemJObjectX.getString("Category")
            // Percent is an integer share, so 12 becomes 0.12.
            newWeddingBudgetItem.budgetPercentage = budgetItemJObjectX.getInt("Percent").toDouble() / 100
            // Amounts start at zero and are only filled in by calculateNewBudget once a total is
            // known.
            newWeddingBudgetItem.budgetAmount = 0
            newWeddingBudgetItem.itemNotes = budgetItemJObjectX.getString("Description")
            toReturn.add(newWeddingBudgetItem)
        }
        return toReturn
    }

    private fun calculateNewBudget(newAmount : Int) {
        // The previous items are read before the new ones are built, so the batch below deletes
        // exactly the earlier set.
        val previousBudgetData = dbDataSource.weddingBudgetList
        val newBudgetData = generateBudgetData()

        for(newBudgetModel in newBudgetData){
            // Each category gets its share of the total, for example 0.12 × 20000 = 2400.0.
            newBudgetModel.budgetAmount = newBudgetModel.budgetPercentage.toDouble() * newAmount
        }

        // Deleting the old items and saving the new ones happen in one batch, and the task returns
        // false instead of throwing if either step fails.
        dbDataSource.runAsBatch( TransactionalTask {
            try {
                // toList passes a copy of the previous list to the delete call.
                dbDataSource.deleteModel(previousBudgetData.toList())
                dbDataSource.saveModel(newBudgetData)
                return@TransactionalTask true
            } catch (e: Exception) {
                return@TransactionalTask false
            }
        })
    }

    fun notifyPresenterOfBackButtonClick(){
        if(processRateMessageAndDisplayIfNeeded(false)){
            // Finishing is deferred until the rate activity returns;
            // notifyPresenterOfRateMessageActivityResults reads this flag and then finishes.
            budgetActivity.exitActivityAfterReturningFromRateMessageActivity = true
        }else{
            budgetActivity.finish()
        }
    }

    fun notifyPresenterOfRateMessageActivityResults(resultCode : Int){
        // resultCode is not consulted; the screen closes only when the exit was deferred by a back
        // press, and the flag is cleared first.
        if(budgetActivity.exitActivityAfterReturningFromRateMessageActivity) {
            budgetActivity.exitActivityAfterReturningFromRateMessageActivity = false
            budgetActivity.finish()
        }
    }

    fun notifyPresenterOfOnResume(){
        //load budget data
        val budgetWasSet = processBudgetDBAndSetAdapterIfNeeded()
        if(!budgetWasSet){
            // No stored item has a positive amount, so the view is asked to show the prompt for a
            // total.
            budgetActivity.displayEnterYourBudget()
            processBudgetDBAndSetAdapterIfNeeded()
        }
    }

    fun notifyPresenterOfOnCreate(){

    }

    /**
     * Returns true only when a list was shown. The position passed to the list is -1 when nothing
     * was inserted or the id is not found.
     */
    private fun processBudgetDBAndSetAdapterIfNeeded(): Boolean {
        //access DB
        val weddingBudgetList = dbDataSource.weddingBudgetList
        //create budgetDataList only if a budget has been entered
        if(hasBudgetBeenEntered(weddingBudgetList)){
            val budgetDataList = createAndMergeBudgetDataList(weddingBudgetList)
            //find the position to show for the inserted wedding budget item
            val budgetId = budgetActivity.insertedBudgetId
            // Example: with the header at index 0, an inserted item found at index 3 gives
            // position 4, the row after it; if the item is last, the increment reaches size and is
            // stepped back to size - 1.
            var position = -1
            if(budgetId != ""){
                for(budgetDataIndex in budgetDataList.indices){
                    val budgetItem = budgetDataList[budgetDataIndex]

                    if(budgetItem is WeddingBudgetItem){
                        if(budgetItem._id == budgetId){
                            position = budgetDataIndex
                            position++

                            if(position >= budgetDataList.size){
                                position--
                            }

                            break
                        }
                    }
                }
            }

            budgetActivity.displayBudgetDataList(budgetDataList,position)
            return true
        }
        return false
    }

    private fun hasBudgetBeenEntered(weddingBudgetList: List<WeddingBudgetItem>): Boolean {
        for(weddingBudgetItem in weddingBudgetList){
            // toInt truncates, so an amount of 0.6 counts as zero and does not mark the budget as
            // entered.
            if(weddingBudgetItem.budgetAmount.toInt() > 0){
                return true
            }
        }
        return false
    }

    private fun createAndMergeBudgetDataList(weddingBudgetList: MutableList<WeddingBudgetItem>): ArrayList<BudgetDataInterface> {
        val budgetHeaderModel = generateBudgetHeader(weddingBudgetList)

        return mergeHeaderAndBudgetForList(budgetHeaderModel,weddingBudgetList)
    }

    fun mergeHeaderAndBudgetForList(budgetHeaderModel: BudgetHeaderModel,weddingBudgetList : MutableList<WeddingBudgetItem>): ArrayList<BudgetDataInterface> {
        //create list with the header first
        val budgetDataList: ArrayList<BudgetDataInterface> = ArrayList<BudgetDataInterface>()
        budgetDataList.add(budgetHeaderModel)
        //sort by budget amount, largest first
        Collections.sort(weddingBudgetList) { weddingBudget1, weddingBudget2 ->
            -weddingBudget1.budgetAmount.toDouble().compareTo(weddingBudget2.budgetAmount.toDouble())
        }

        //add each wedding budget item to the data list
        for (weddingBudgetItem in weddingBudgetList) {
            budgetDataList.add(weddingBudgetItem)
        }
        return budgetDataList
    }

    fun generateBudgetHeader(weddingBudgetList : List<WeddingBudgetItem>): BudgetHeaderModel {
        // Summed as a double and then rounded, so fractional amounts are dropped only at the end.
        var runningTotal = 0.0
        for (weddingBudget in weddingBudgetList) {
            runningTotal += weddingBudget.budgetAmount.toDouble()
        }
        // Math.round on a Double returns a Long, which is narrowed to Int for the header.
        return BudgetHeaderModel(Math.round(runningTotal).toInt())
    }

    fun notifyPresenterOnActivityResultTotalBudget(){
        budgetActivity.notifyViewToAnimateRecycler()
    }

    fun notifyPresenterOfBudgetDetailResult(modelID : String){
        // Read later both by processBudgetDBAndSetAdapterIfNeeded and by
        // notifyPresenterOfSmoothScrollCompleted to find the new row.
        budgetActivity.insertedBudgetId = modelID
    }

    fun notifyPresenterOfSmoothScrollCompleted(){
        if(budgetActivity.insertedBudgetId != ""){
            var position = -1
            val adapter = budgetActivity.adapter
            // The loop does not stop at a match, so the last matching row wins; if none matches,
            // -1 is passed to the view.
            for (i in 0 until adapter.budgetDataList.size) {
                val budgetItem = adapter.budgetDataList[i]

                if(budgetItem is WeddingBudgetItem){
                    if(budgetItem._id == budgetActivity.insertedBudgetId){
                        position = i
                    }
                }
            }

            budgetActivity.showInsertedItemForScroll(position)
        }
    }

    companion object
}
