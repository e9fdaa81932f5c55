/*
 * Presenter for the budget-total screen: the activity forwards its events through the
 * notifyPresenter methods, and the presenter reads or writes the activity's budget field and calls
 * back into its dialogs and finish. Opening the screen fills the field. Recalculate validates the
 * entered amount and picks either the error dialog or the confirmation dialog. Confirm then
 * replaces every stored budget item with the default items from the initial data, scaled to the
 * new total, before it reports OK and closes the screen.
 */
package com.galbetra.weddingplanner.presenter

import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.BudgetTotalDetailActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.generateAndStartDialogAnimation
import com.galbetra.weddingplanner.model.WeddingBudgetItem
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.DecimalFormat
import java.text.NumberFormat
import org.json.JSONObject

public class BudgetTotalDetailPresenter(public val budgetTotalDetailActivity: BudgetTotalDetailActivity)
{
    companion object

    public val localDataSource = LocalDataSource.getInstance(budgetTotalDetailActivity.getApplicationContext())

    public val dbDataSource = DBDataSource.getInstance(budgetTotalDetailActivity.getApplicationContext())

    public val authSource = AuthSource.getInstance()

    /**
     * Groups digits in threes and shows no decimals, so 1234567 is shown as 1,234,567 with the
     * locale's grouping sign.
     */
    public val moneyFormat = DecimalFormat("##,###,###")

    public val numberFormat = NumberFormat.getNumberInstance()

    public fun notifyPresenterOfOnCreate(weddingBudgetTotal: Int)
    {
        populateUi(weddingBudgetTotal)
    }

    private fun populateUi(weddingBudgetTotal: Int)
    {
        // The total is written as bare digits; formatting is left to
        // notifyPresenterToFormatBudget.
        budgetTotalDetailActivity.budgetTotalDetailEditText = weddingBudgetTotal.toString()
    }

    public fun notifyPresenterOfRecalculateClick()
    {
        // The amount is read from the field again at this point, so edits made after the screen
        // opened are the ones that get checked.
        if(getBudgetValue() < AppConstants.BUDGET_MIN_AMOUNT)
        {
            budgetTotalDetailActivity.showErrorDialog()
        }
        else
        {
            budgetTotalDetailActivity.showConfirmationDialog()
        }
    }

    public fun notifyPresenterOfCancelClick()
    {
        budgetTotalDetailActivity.finish()
    }

    public fun notifyPresenterToFormatBudget(budget: String): String
    {
        return SLUtils.formatMoneyStringForBudget(moneyFormat, budget)
    }

    public fun notifyPresenterOfConfirmClick()
    {
        // The rewrite runs first, and only then is the result set and the screen finished; confirm
        // does not check the minimum again.
        calculateNewBudget(getBudgetValue())

        budgetTotalDetailActivity.notifyViewSetResultOK()

        budgetTotalDetailActivity.finish()
    }

    /**
     * Any failure while loading or parsing the initial data yields an empty list, so a confirm
     * would then delete the old items and save none.
     */
    private fun generateBudgetData(): List<WeddingBudgetItem>
    {
        return try
        {
            generateInitialDataDefaultBudgetItems(SLUtils.generateInitialDataJObject(budgetTotalDetailActivity.resources, budgetTotalDetailActivity.packageName))
        }
        catch(e:Exception)
        {
            e.printStackTrace()
            ArrayList()
        }
    }

    private fun generateInitialDataDefaultBudgetItems(jObject: JSONObject): List<WeddingBudgetItem>
    {
        val jsonArray = jObject.getJSONArray("DefaultBudgetItems")

        return List(jsonArray.length())
        {
            val jObj = jsonArray.getJSONObject(it)

            dbDataSource.createNewWeddingBudgetItem().apply {
                itemName = jObj.getString("Category")

                // Percent is a whole number, so 12 becomes 0.12.
                budgetPercentage = (jObj.getInt("Percent").toDouble() / 100)

                // This is only a placeholder until calculateNewBudget scales each item by its
                // percentage.
                budgetAmount = 0

                itemNotes = jObj.getString("Description")
            }
        }
    }

    // Replaces the stored budget items with the default items scaled to the new total
    private fun calculateNewBudget(amount: Int)
    {
        val oldBudgetData = dbDataSource.weddingBudgetList

        val newBudgetData: List<WeddingBudgetItem> = generateBudgetData()

        newBudgetData.forEach {
            // For example, a total of 20000 and a share of 0.12 give 2400.
            it.budgetAmount = amount * it.budgetPercentage.toDouble()
        }

        dbDataSource.runAsBatch {
            try
            {
                // toList copies the items read earlier, so the delete works on that snapshot and
                // the new items are saved after it.
                dbDataSource.deleteModel(oldBudgetData.toList())

                dbDataSource.saveModel(newBudgetData)

                // The block tells runAsBatch true on success and false when delete or save throws,
                // so the exception never leaves this method.
                true
            }
            catch (e: Exception)
            {
                false
            }
        }
    }

    private fun getBudgetValue(): Int
    {
        return try
        {
            // Every non-digit is stripped before parsing, so grouping separators and currency
            // signs are dropped; an empty field or one beyond the int range falls to the catch and
            // yields 0.
            budgetTotalDetailActivity.budgetTotalDetailEditText.replace(Regex("[^0-9]"),"").toInt()
        }
        catch(e: Exception)
        {
            print(e)

            0
        }
    }

    public fun notifyPresenterOfBudgetTotalContainerClick()
    {
        budgetTotalDetailActivity.notifyViewToShowKeyboardForBudgetTotal()
    }

    public fun notifyPresenterOfEditTextBackPressed()
    {
        budgetTotalDetailActivity.notifyViewToDismissBudgetTotalEditText()
    }

    public fun notifyOnRootLayoutDrawn()
    {
        // The animation targets the screen's root ConstraintLayout and is started once the root
        // layout has been drawn.
        budgetTotalDetailActivity.generateAndStartDialogAnimation(budgetTotalDetailActivity.findViewById<ConstraintLayout>(R.id.budgetTotalDetailConstraintLayout))
    }
}
