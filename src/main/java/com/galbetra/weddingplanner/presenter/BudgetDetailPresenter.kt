/*
 * Presenter for the screen that edits or creates one budget item: it fills the activity's fields
 * from a WeddingBudgetItem, writes the edited values back into that same object when Done is
 * pressed, and saves or deletes it through DBDataSource before finishing. The activity holds the
 * current item in its weddingBudgetItem field, so notifyPresenterOfWeddingBudgetItem must run
 * before notifyPresenterOfDoneClick or notifyPresenterOfDeleteModel. Delete is a two-step flow:
 * notifyPresenterOfDeleteClick only asks the view for a bottom sheet, and
 * notifyPresenterOfDeleteModel performs the delete. The other methods route focus, keyboard and
 * animation requests back to the activity.
 */
package com.galbetra.weddingplanner.presenter

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.BudgetDetailActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.generateAndStartDialogAnimation
import com.galbetra.weddingplanner.model.WeddingBudgetItem
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.DecimalFormat

class BudgetDetailPresenter(val budgetDetailActivity: BudgetDetailActivity){
    val localDataSource : LocalDataSource = LocalDataSource.getInstance(budgetDetailActivity.applicationContext)
    val dbDataSource = DBDataSource.getInstance(budgetDetailActivity.applicationContext)
    val authSource : AuthSource = AuthSource.getInstance()
    /**
     * The grouping size is taken from the last group of the pattern, so digits are grouped in
     * threes, for example 12500 formats as "12,500".
     */
    val moneyFormat = DecimalFormat("##,###,###")
    /**
     * Holds a single label, the remove text, read from resources when the presenter is built.
     */
    var bottomSheetArray = arrayOf(budgetDetailActivity.getString(R.string.remove_text))

    fun notifyPresenterOfWeddingBudgetItem(weddingBudgetItem: WeddingBudgetItem){
        // An empty id marks an item that has not been saved yet, the same test
        // notifyPresenterOfDoneClick uses, so there is nothing to delete and the delete controls
        // are hidden.
        if(weddingBudgetItem._id.isEmpty()){
            budgetDetailActivity.hideDeleteItems()
        }
        budgetDetailActivity.weddingBudgetItem = weddingBudgetItem
        budgetDetailActivity.setBudgetDetailItemEditText(weddingBudgetItem.itemName)
        // toInt drops any fraction before display, so an amount of 1250.75 shows as "1250".
        budgetDetailActivity.setBudgetDetailBudgetEditText(weddingBudgetItem.budgetAmount.toInt().toString())
        budgetDetailActivity.setBudgetDetailNotesEditText(weddingBudgetItem.itemNotes)
        budgetDetailActivity.weddingBudgetItem = weddingBudgetItem
    }

    fun notifyPresenterOfDoneClick(){
        val weddingBudgetItem = budgetDetailActivity.weddingBudgetItem
        val name = budgetDetailActivity.getBudgetDetailItemEditText().trim()
        if(name.isEmpty()){
            // A blank or whitespace-only name saves nothing and leaves the screen open.
            budgetDetailActivity.showErrorDialog()
        }else{
            weddingBudgetItem.itemName = name
            weddingBudgetItem.budgetAmount = moneyToInt(budgetDetailActivity.getBudgetDetailBudgetEditText())
            weddingBudgetItem.itemNotes = budgetDetailActivity.getBudgetDetailNotesEditText()
            // Taken before saveModel so the result below depends on whether the item was new
            // before the save; the id is read again afterwards when the result is built.
            val isNewModel = weddingBudgetItem._id == ""
            dbDataSource.saveModel(weddingBudgetItem)
            if(isNewModel) {
                val i = Intent()
                i.putExtra("MODEL_ID",weddingBudgetItem._id)
                // Only new items return RESULT_OK with MODEL_ID; an edited item finishes without a
                // result being set here.
                budgetDetailActivity.setResult(Activity.RESULT_OK, i)
            }
            budgetDetailActivity.finish()

        }
    }

    fun notifyPresenterOfDeleteClick(){
        budgetDetailActivity.showDeleteBottomSheet()
    }

    fun notifyPresenterOfDeleteModel(){
        // Deletes whatever item the activity currently holds, then closes without setting a
        // result.
        dbDataSource.deleteModel(budgetDetailActivity.weddingBudgetItem)
        budgetDetailActivity.finish()
    }

    fun notifyPresenterOfCancelClick(){
        budgetDetailActivity.finish()
    }

    fun notifyOnRootLayoutDrawn(){
        val constraintLayout = budgetDetailActivity.findViewById<ConstraintLayout>(R.id.budgetDetailConstraintLayout)
        budgetDetailActivity.generateAndStartDialogAnimation(constraintLayout)
    }

    fun notifyPresenterFormatBudget(budget : String) : String {
        return SLUtils.formatMoneyStringForBudget(moneyFormat,budget)
    }

    /**
     * Strips every non-digit, so "$ 12,500" becomes 12500. A string with no digits gives 0.
     */
    fun moneyToInt(chaChingString : String): Int{
        // More digits than an Int can hold, such as "3,000,000,000", also give 0 because
        // toIntOrNull returns null.
        return chaChingString.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0
    }

    fun notifyPresenterOfNameContainerClick(){
        // Clicking anywhere in a field's container focuses that field's edit text and raises the
        // keyboard; the two methods below do the same for notes and budget.
        val editText =  budgetDetailActivity.findViewById<ExtendedEditText>(R.id.budgetDetailNameEditText)
        budgetDetailActivity.notifyViewToShowKeyboard(editText)
    }

    fun notifyPresenterOfNotesContainerClick(){
        val editText =  budgetDetailActivity.findViewById<ExtendedEditText>(R.id.budgetDetailNotesEditText)
        budgetDetailActivity.notifyViewToShowKeyboard(editText)
    }

    fun notifyPresenterOfBudgetContainerClick(){
        val editText =  budgetDetailActivity.findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText)
        budgetDetailActivity.notifyViewToShowKeyboard(editText)
    }

    fun notifyPresenterOfEditTextBackPressed(editText : EditText){
        budgetDetailActivity.notifyViewToDismissEditText(editText)
    }

    companion object
}
