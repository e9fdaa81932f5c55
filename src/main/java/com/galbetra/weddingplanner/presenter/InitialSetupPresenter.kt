/*
 * Drives a step-by-step onboarding screen. The activity reports each user action through a
 * notifyPresenterOf method, and the presenter answers by reading views by id and running the
 * activity's layout transitions. Each transition's AnimationCallback chains the next step, usually
 * after a postDelayed pause. The forward path runs congrats, your name, hello, fiance name, date,
 * then end of setup, and the back buttons return to the previous name step and refocus its field.
 * When the end-of-setup animation finishes, a signed-in session is asked to log out and
 * notifyPresenterOfSetUpCompleted seeds default data from a JSON object, saves the wedding and the
 * couple's roles and contacts, sets the local setup flag and opens the main activity.
 */
package com.galbetra.weddingplanner.presenter

import android.content.res.ColorStateList
import android.view.View
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.galbetra.weddingplanner.getDay
import com.galbetra.weddingplanner.getMonth
import com.galbetra.weddingplanner.getYear
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.InitialSetupActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.ContactRole
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingInfo
import com.galbetra.weddingplanner.utils.DisabledBackButtonEditText
import com.galbetra.weddingplanner.utils.SLUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

/**
 * Holds no view references of its own; every view is looked up on the activity by id when needed,
 * so each id used here has to resolve in the activity's current layout.
 */
class InitialSetupPresenter(initialSetupActivity: InitialSetupActivity) {
    val initialSetupActivity: InitialSetupActivity

    /**
     * Flipped to true by the first call to generateInitialData and never reset. A second
     * completion on the same instance therefore skips seeding but still creates and saves a fresh
     * WeddingInfo and new couple roles and contacts.
     */
    var hasPressedFinish: Boolean = false

    val localDataSource: LocalDataSource
    val dbDataSource: DBDataSource
    val authSource: AuthSource
    /**
     * White marks the checked bride or groom option and the accent color marks the other one; both
     * radio-group handlers share these two lists.
     */
    val selectedTextColor: ColorStateList?
    val unselectedTextColor: ColorStateList?

    init {
        this.initialSetupActivity = initialSetupActivity
        this.localDataSource = LocalDataSource.getInstance(this.initialSetupActivity.applicationContext)
        this.dbDataSource = DBDataSource.getInstance(this.initialSetupActivity.applicationContext)
        this.authSource = AuthSource.getInstance()
        this.selectedTextColor = ContextCompat.getColorStateList(this.initialSetupActivity.applicationContext, R.color.white)
        this.unselectedTextColor = ContextCompat.getColorStateList(this.initialSetupActivity.applicationContext, R.color.colorAccentInitialSetup)
    }
    fun notifyPresenterOfOnCreateCompleted(){
        val datePicker: DatePicker = this.initialSetupActivity.findViewById(R.id.datePicker)
        datePicker.minDate = SLUtils.midnight(Date()).time
        // The minDate above stops past days from being picked. The selection then moves one year
        // ahead on the same month and day, so a picker opened on day D of month M in year Y starts
        // on day D of month M in year Y+1.
        datePicker.updateDate(datePicker.year + 1, datePicker.month, datePicker.dayOfMonth)
    }
    /**
     * Starts the visible flow by moving to the congratulations layout.
     */
    fun notifyPresenterOfSetupNewClick(){
        this.initialSetupActivity.transitionToCongratsLayout()
    }
    /**
     * There are three outcomes. A signed-in user whose email is verified skips setup and is marked
     * as having passed it, a signed-in but unverified user goes to verification, and anyone else
     * goes to login. Only the first branch writes the local setup flag.
     */
    fun notifyPresenterOfLoginExistingClick(){
        if (authSource.isLoggedIn() && authSource.isEmailVerified) {
            this.localDataSource.setHasPassedInitialSetupWedding(true)
            this.initialSetupActivity.startMainActivityAndEndThisActivity()
        }else if (authSource.isLoggedIn()){
            this.initialSetupActivity.startSyncVerifyActivity()
        } else {
            this.initialSetupActivity.startSyncLoginActivity()
        }
    }
    /**
     * Runs once the end-of-setup animation ends. It builds the wedding from the picked date and
     * seeds the defaults. It then saves one role and one contact for the user and one for the
     * fiance, links both contact IDs into the wedding, saves it and leaves for the main activity.
     */
    fun notifyPresenterOfSetUpCompleted(){

        val year = this.initialSetupActivity.findViewById<DatePicker>(R.id.datePicker).year
        val month = this.initialSetupActivity.findViewById<DatePicker>(R.id.datePicker).month
        val day = this.initialSetupActivity.findViewById<DatePicker>(R.id.datePicker).dayOfMonth
        val calendar:Calendar = Calendar.getInstance()
        // The six-argument set zeroes hours, minutes and seconds, so the wedding date falls at the
        // start of the picked day. The millisecond field is not part of this call and keeps the
        // value taken from getInstance.
        calendar.set(year, month, day, 0, 0, 0)
        val weddingDate = calendar.time
        // The date goes onto the new WeddingInfo before seeding because the plan lookup and the
        // checklist due dates both read currentWeddingInfo.weddingDate.
        var currentWeddingInfo = this.dbDataSource.createNewWeddingInfoItem()
        currentWeddingInfo.weddingDate =  weddingDate
        // Seeding runs before the wedding is saved at the end of this method, so whatever the
        // seeding writes into currentWeddingInfo is stored with it.
        this.generateInitialData(currentWeddingInfo)
        val yourNameChecked = this.initialSetupActivity.getYourNameSelectedRadioButton()
        val yourRole: ContactRole = this.dbDataSource.createNewContactRoleItem()
        yourRole.vendor = false
        // Index 0 of the user's radio group picks the bride role name and index 1 the groom one;
        // any other value leaves roleName unset.
        when (yourNameChecked) {
            0 -> yourRole.roleName = this.initialSetupActivity.resources.getString(R.string.default_bride_role)
            1 -> yourRole.roleName = this.initialSetupActivity.resources.getString(R.string.default_Groom_role)
        }
        val yourRoleID = this.dbDataSource.saveModel(yourRole)
        val yourContact = this.dbDataSource.createNewWeddingContactItem()
        var yourContactID = ""

        // When saveModel gives back null, no contact is saved and yourContactID keeps its initial
        // empty value.
        if (yourRoleID != null) {
            yourContact.contactRole =  yourRoleID
            yourContact.fullName = this.initialSetupActivity.getTextFromYourNameEditText()
            yourContact.peopleType = this.initialSetupActivity.getYourPeopleType().value
            yourContactID = this.dbDataSource.saveModel(yourContact)
        }
        // The fiance role is picked from getFiancePeopleType().value rather than from a radio
        // index, and the same value also fills the fiance contact's peopleType below.
        val fianceNameChecked = this.initialSetupActivity.getFiancePeopleType().value
        val fianceRole: ContactRole = this.dbDataSource.createNewContactRoleItem()
        fianceRole.vendor = false
        when (fianceNameChecked) {
            0 -> fianceRole.roleName = this.initialSetupActivity.resources.getString(R.string.default_bride_role)
            1 -> fianceRole.roleName = this.initialSetupActivity.resources.getString(R.string.default_Groom_role)
        }
        val fianceRoleID = this.dbDataSource.saveModel(fianceRole)
        val fianceContact = this.dbDataSource.createNewWeddingContactItem()
        var fianceContactID = ""
        if (fianceRoleID != null) {
            fianceContact.contactRole =  fianceRoleID
            fianceContact.fullName = this.initialSetupActivity.getTextFromFianceNameEditText()
            fianceContact.peopleType = this.initialSetupActivity.getFiancePeopleType().value
            fianceContactID = this.dbDataSource.saveModel(fianceContact)
        }
        // The user's contact always goes into bride and the fiance's into groom, whichever roles
        // were chosen. A side whose role did not save stores the empty value set above.
        currentWeddingInfo.bride = yourContactID
        currentWeddingInfo.groom = fianceContactID
        this.dbDataSource.saveModel(currentWeddingInfo)

        this.localDataSource.setHasPassedInitialSetupWedding(true)
        this.initialSetupActivity.startMainActivityAndEndThisActivity()
    }
    /**
     * Unlike the verified branch of the login-existing click, this path does not set the local
     * setup flag itself.
     */
    fun notifyPresenterOfSuccessfulLogin(){
        this.initialSetupActivity.startMainActivityAndEndThisActivity()
    }
    /**
     * Completion callback for the move to the your-name layout. After 500 ms it focuses the name
     * field and opens the keyboard for it, looking the field up again inside the runnable.
     */
    private val onTransitionToYourNameFinishedListener: InitialSetupActivity.AnimationCallback = object:
        InitialSetupActivity.AnimationCallback {
        override fun onAnimationEnd() {
            val nameEditTextDelayTime: Long = 500
            val yourNameEditText: DisabledBackButtonEditText = initialSetupActivity.findViewById(R.id.yourNameEditText)
            val  _self: InitialSetupPresenter = this@InitialSetupPresenter
            yourNameEditText.postDelayed(Runnable {
                val yourNameEditText: DisabledBackButtonEditText = _self.initialSetupActivity.findViewById(R.id.yourNameEditText)
                yourNameEditText.requestFocus()
                _self.initialSetupActivity.showKeyboardForEditText(_self.initialSetupActivity.findViewById(R.id.yourNameEditText))
            }, nameEditTextDelayTime)
        }
    }
    /**
     * Holds the congratulations screen for 1500 ms, posted on its layout so it runs on the UI
     * thread, then moves to the your-name layout with the callback that focuses the name field.
     */
    fun notifyPresenterOfCongratsAnimationFinished(){
        val delayTime: Long = 1500
        val congratulationsLayout: ConstraintLayout = this@InitialSetupPresenter.initialSetupActivity.findViewById(R.id.congratulationsLayout)

        congratulationsLayout.postDelayed(Runnable {
            this@InitialSetupPresenter.initialSetupActivity.transitionToYourNameLayout(onTransitionToYourNameFinishedListener)
        }, delayTime)

    }
    /**
     * Recolors the user's bride and groom buttons after a check change. The checked button's
     * position in yourNameRadioGroup decides: 0 highlights bride and 1 highlights groom. Any other
     * position, such as -1 for a view outside the group, changes nothing.
     */
    fun notifyPresenterOfYourNameRadioGroupCheckedChange(checkedId:Int){
        val rb: RadioButton = initialSetupActivity.findViewById(checkedId)
        val idx = this.initialSetupActivity.findViewById<RadioGroup>(R.id.yourNameRadioGroup).indexOfChild(rb)
        when (idx){
            0 -> {
                this.initialSetupActivity.findViewById<RadioButton>(R.id.brideYourNameRadioButton).setTextColor(selectedTextColor)
                this.initialSetupActivity.findViewById<RadioButton>(R.id.groomYourNameRadioButton).setTextColor(unselectedTextColor)
            }
            1 ->{
                this.initialSetupActivity.findViewById<RadioButton>(R.id.brideYourNameRadioButton).setTextColor(unselectedTextColor)
                this.initialSetupActivity.findViewById<RadioButton>(R.id.groomYourNameRadioButton).setTextColor(selectedTextColor)
            }
        }
    }
    /**
     * Runs after the hello layout appears: it holds that screen for 2000 ms, then moves to the
     * fiance-name layout. The fiance listener is read only when the callback fires, and by then
     * every listener property has been set during construction, even though that one is declared
     * further down.
     */
    private val onTransitionToHelloFinishedListener: InitialSetupActivity.AnimationCallback = object :
        InitialSetupActivity.AnimationCallback {


        override fun onAnimationEnd() {
            val nameEditTextDelayTime: Long = 2000
            val yourNameEditText: DisabledBackButtonEditText = initialSetupActivity.findViewById(R.id.yourNameEditText)
            val _self: InitialSetupPresenter = this@InitialSetupPresenter

            yourNameEditText.postDelayed({
                _self.initialSetupActivity.transitionToFianceNameLayout(_self.onTransitionToFianceNameFinishedListener)
            }, nameEditTextDelayTime)


        }
    }
    /**
     * An empty name shows the missing-name dialog and stays on this step. Otherwise the keyboard
     * closes and the fiance group is preset from the user's choice. After 500 ms the hello text is
     * filled and the hello transition starts.
     */
    fun notifyPresenterOfIMEDoneClickOfYourNameEditText(){
        if (this.initialSetupActivity.getTextFromYourNameEditText() == ""){
            this.initialSetupActivity.showMissingNameDialog()
        }else{
            this.initialSetupActivity.hideKeyboardForEditText(this.initialSetupActivity.findViewById(R.id.yourNameEditText))
            if (this.initialSetupActivity.notifyViewGetBrideYourRadioButton()){
                this.initialSetupActivity.notifyViewSetGroomFianceRadioButton(true)
            }
            else{
                this.initialSetupActivity.notifyViewSetBrideFianceRadioButton(true)
            }
            val layoutDelayTime: Long = 500
            val _self: InitialSetupPresenter = this@InitialSetupPresenter
            // The name is read again when the runnable fires, so the hello text shows the field's
            // content at that moment.
            this.initialSetupActivity.findViewById<ConstraintLayout>(R.id.yourNameLayout).postDelayed({
                _self.initialSetupActivity.setTextForHelloNameTextView(_self.initialSetupActivity.getTextFromYourNameEditText())
                _self.initialSetupActivity.transitionToHelloLayout(onTransitionToHelloFinishedListener)
            }, layoutDelayTime)
        }

    }
    /**
     * After the fiance-name layout appears, this callback waits 1000 ms, then focuses the fiance
     * field and opens its keyboard. The user's name field only serves as the view that posts the
     * runnable.
     */
    private val onTransitionToFianceNameFinishedListener: InitialSetupActivity.AnimationCallback = object:
        InitialSetupActivity.AnimationCallback {
        override fun onAnimationEnd() {
            val nameEditTextDelayTime: Long = 1000
            val yourNameEditText: DisabledBackButtonEditText = initialSetupActivity.findViewById(R.id.yourNameEditText)
            val  _self: InitialSetupPresenter = this@InitialSetupPresenter
            yourNameEditText.postDelayed(Runnable {
                val fianceNameEditText: DisabledBackButtonEditText = _self.initialSetupActivity.findViewById(R.id.fianceNameEditText)
                fianceNameEditText.requestFocus()
                _self.initialSetupActivity.showKeyboardForEditText(_self.initialSetupActivity.findViewById(R.id.fianceNameEditText))
            }, nameEditTextDelayTime)

        }
    }
    /**
     * Applies the same coloring rule as the user's group, to fianceNameRadioGroup and its bride
     * and groom buttons.
     */
    fun notifyPresenterOfFianceNameRadioGroupCheckedChange(checkedId:Int){
        val rb: RadioButton = initialSetupActivity.findViewById(checkedId)
        val idx = this.initialSetupActivity.findViewById<RadioGroup>(R.id.fianceNameRadioGroup).indexOfChild(rb)
        when (idx){
            0 -> {
                this.initialSetupActivity.findViewById<RadioButton>(R.id.brideFianceNameRadioButton).setTextColor(selectedTextColor)
                this.initialSetupActivity.findViewById<RadioButton>(R.id.groomFianceNameRadioButton).setTextColor(unselectedTextColor)
            }
            1 ->{
                this.initialSetupActivity.findViewById<RadioButton>(R.id.brideFianceNameRadioButton).setTextColor(unselectedTextColor)
                this.initialSetupActivity.findViewById<RadioButton>(R.id.groomFianceNameRadioButton).setTextColor(selectedTextColor)
            }
        }
    }
    /**
     * Closes the fiance keyboard before going back. The back transition's callback refocuses the
     * user's name field 1500 ms after the transition ends.
     */
    fun notifyPresenterOfFianceBackButtonClick(){

        this.initialSetupActivity.hideKeyboardForEditText(this.initialSetupActivity.findViewById(R.id.fianceNameEditText))
        this.initialSetupActivity.transitionBackToYourNameLayout(onTransitionBackToYourNameFinishedListener)
    }
    private val onTransitionBackToYourNameFinishedListener: InitialSetupActivity.AnimationCallback = object:
        InitialSetupActivity.AnimationCallback {
        override fun onAnimationEnd() {
            val nameEditTextDelayTime: Long = 1500
            val yourNameEditText: DisabledBackButtonEditText = initialSetupActivity.findViewById(R.id.yourNameEditText)
            val  _self: InitialSetupPresenter = this@InitialSetupPresenter
            yourNameEditText.postDelayed(Runnable {
                val yourNameEditText: DisabledBackButtonEditText = _self.initialSetupActivity.findViewById(R.id.yourNameEditText)
                yourNameEditText.requestFocus()
                _self.initialSetupActivity.showKeyboardForEditText(_self.initialSetupActivity.findViewById(R.id.yourNameEditText))
            }, nameEditTextDelayTime)
        }
    }
    /**
     * Uses the same empty-name check as the user's step; a non-empty fiance name leads to the date
     * layout after 500 ms.
     */
    fun notifyPresenterOfIMEDoneClickOfFianceNameEditText(){
        if (this.initialSetupActivity.getTextFromFianceNameEditText() == ""){
            this.initialSetupActivity.showMissingNameDialog()
        }else{
            this.initialSetupActivity.hideKeyboardForEditText(this.initialSetupActivity.findViewById(R.id.yourNameEditText))

            val layoutDelayTime: Long = 500
            val _self: InitialSetupPresenter = this@InitialSetupPresenter
            this.initialSetupActivity.findViewById<ConstraintLayout>(R.id.yourNameLayout).postDelayed({
                _self.initialSetupActivity.transitionToDateLayout(onTransitionToDateFinishedListener)
            }, layoutDelayTime)
        }
    }
    private val onTransitionToDateFinishedListener: InitialSetupActivity.AnimationCallback = object:
        InitialSetupActivity.AnimationCallback {
        override fun onAnimationEnd() {
            val dateDelayTime: Long = 1600
            val dateText: TextView = initialSetupActivity.findViewById(R.id.dateTextTwoHeader)
            dateText.postDelayed({}, dateDelayTime)
        }
    }
    /**
     * Used when leaving the date step backwards: 1500 ms after the fiance-name layout returns,
     * focus and keyboard go back to the fiance field.
     */
    private val onTransitionBackToFianceNameFinishedListener: InitialSetupActivity.AnimationCallback = object:
        InitialSetupActivity.AnimationCallback {
        override fun onAnimationEnd() {
            val nameEditTextDelayTime: Long = 1500
            val fianceNameEditText: DisabledBackButtonEditText = initialSetupActivity.findViewById(R.id.fianceNameEditText)
            val  _self: InitialSetupPresenter = this@InitialSetupPresenter
            fianceNameEditText.postDelayed(Runnable {
                val fianceNameEditText: DisabledBackButtonEditText = _self.initialSetupActivity.findViewById(R.id.fianceNameEditText)
                fianceNameEditText.requestFocus()
                _self.initialSetupActivity.showKeyboardForEditText(_self.initialSetupActivity.findViewById(R.id.fianceNameEditText))
            }, nameEditTextDelayTime)
        }
    }
    fun notifyPresenterOfDateBackButtonClick(){

        this.initialSetupActivity.hideKeyboardForEditText(this.initialSetupActivity.findViewById(R.id.fianceNameEditText))
        this.initialSetupActivity.transitionBackToFianceLayout(onTransitionBackToFianceNameFinishedListener)
    }
    /**
     * Confirming the date only starts the closing transition; saving happens in
     * onTransitionToEndOfSetupFinished once that animation ends.
     */
    fun notifyPresenterOfDateConfirmedClick(){
        this.initialSetupActivity.transitionFromDateToEndOfSetup(onTransitionToEndOfSetupFinished)
    }
    private val onTransitionToEndOfSetupFinished: InitialSetupActivity.AnimationCallback = object:
        InitialSetupActivity.AnimationCallback {
        override fun onAnimationEnd() {
            // A signed-in session is asked to log out with callbacks that do nothing. Setup
            // completion below runs right after the logout call returns, whatever its result.
            if (authSource.isLoggedIn()){
                authSource.logout(object :InterfaceNetworkCallback{
                    override fun onSuccess() {

                    }

                    override fun onFailed() {
                    }
                })

            }
            notifyPresenterOfSetUpCompleted()

        }
    }
    fun transitionAnimationView(fromView: View?, toView: View){

    }
    companion object {
        val ANIMATION_DURATION:Long = 300
    }
    interface AnimationListener {
        fun result()
    }
    /**
     * Maps a category name to the ID of the category seeded under that name. A name with no entry
     * yields an empty string, so a checklist item that names an unknown category is saved with an
     * empty weddingCategory.
     */
    private fun findCategoryId(weddingCategories: Map<String, WeddingCategory>, categoryName:String):String {
        if (weddingCategories.containsKey(categoryName)){
            return  weddingCategories.get(categoryName)!!._id
        }
        return ""
    }
    /**
     * Saves one category per string in the Categories array, in array order. These must exist
     * before the checklist and vendor steps, which resolve category names through
     * getWeddingCategoryNameHashMap.
     */
    private fun generateInitialDataCategories(jObject: JSONObject){
        val defaultCategoriesArray = jObject.getJSONArray("Categories")
        val defaultCategoriesCount = defaultCategoriesArray.length()
        var n = 0
        while(n < defaultCategoriesCount){
            val newCategory = dbDataSource.createNewWeddingCategoryItem()
            val newCategoryName = defaultCategoriesArray.getString(n)

            newCategory.categoryName =  newCategoryName
            dbDataSource.saveModel(newCategory)

            n+=1
        }
    }
    /**
     * For each name in OtherRoles, saves a non-vendor role and then a contact that points at that
     * role's ID; no other contact fields are set here.
     */
    private fun generateInitialDataOtherRolesAndContacts(jObject: JSONObject) {
        val defaultOtherRolesArray = jObject.getJSONArray("OtherRoles")
        val otherRoleCount = defaultOtherRolesArray.length()

        var n = 0
        while(n < otherRoleCount) {
            val newRole = dbDataSource.createNewContactRoleItem()
            newRole.vendor = false
            val otherRole = defaultOtherRolesArray.getString(n)
            newRole.roleName = otherRole
            val newRoleRef = dbDataSource.saveModel(newRole)
            val newObjWeddingContact = dbDataSource.createNewWeddingContactItem()
            newObjWeddingContact.contactRole = newRoleRef
            dbDataSource.saveModel(newObjWeddingContact)
            n+=1
        }
    }
    /**
     * Each DefaultVendors entry is an object with a Vendor name and a Categories array of names.
     * It yields a vendor role and a contact for that role, both carrying the same category IDs.
     */
    private fun generateInitialDataDefaultVendors(jObject: JSONObject){
        val defaultVendorsArray = jObject.getJSONArray("DefaultVendors")
        // The name-to-category map is read once before the loop, after the categories were seeded,
        // and serves every vendor.
        val allCategories = dbDataSource.getWeddingCategoryNameHashMap()
        val defaultVendorsCount = defaultVendorsArray.length()
        var n = 0

        while(n < defaultVendorsCount){
            val defaultVendor = defaultVendorsArray.getJSONObject(n)

            // add roles for vendors
            val newVendor = dbDataSource.createNewContactRoleItem()
            newVendor.vendor = true
            val newVendorName = defaultVendor.getString("Vendor")
            newVendor.roleName = newVendorName
            val newCategoriesArray = ArrayList<String>()
            val vendorCategoriesArray = defaultVendor.getJSONArray("Categories")
            val vendorCategoriesCount = vendorCategoriesArray.length()
            var catIndex = 0
            // Names without a seeded category are dropped, so an entry listing two names of which
            // only the first exists ends up with one ID.
            while (catIndex < vendorCategoriesCount){
                val catName = vendorCategoriesArray.getString(catIndex)
                if (allCategories.containsKey(catName)) {
                    val catRef = allCategories[catName]
                    catRef?.let { newCategoriesArray.add(it._id) }
                }

                catIndex++
            }
            // The same list object is assigned to the role here and to the contact below.
            newVendor.weddingCategories = newCategoriesArray

            val vendorRoleID = dbDataSource.saveModel(newVendor)

            // add wedding contact for vendor

            val vendor = dbDataSource.createNewWeddingContactItem()
            vendor.contactRole = vendorRoleID
            vendor.weddingCategories = newCategoriesArray
            dbDataSource.saveModel(vendor)


            n++
        }

    }
    private fun generateInitialDataDefaultChecklistAndSetPlanMonths(jObject: JSONObject, currentWeddingInfo: WeddingInfo){
        val defaultWeddingPlan = SLUtils.populateWeddingInfoObjectAndGetPlanString(currentWeddingInfo, currentWeddingInfo.weddingDate)
        val defaultCheckListArray = jObject.getJSONArray("DefaultChecklist")
        val allCategories = dbDataSource.getWeddingCategoryNameHashMap()
        val defaultCheckListCount = defaultCheckListArray.length()
        var n = 0
        while(n < defaultCheckListCount){
            val newTodo = dbDataSource.createNewWeddingTodoItem()

            val defaultTodo = defaultCheckListArray.getJSONObject(n)
            newTodo.toDoName = defaultTodo.getString("ToDoName")
            newTodo.defaultToDoID = defaultTodo.getString("index")
            val todoMonths = defaultTodo.getJSONObject("Months")
            newTodo.dueDate = SLUtils.calculateTodoDueDate(currentWeddingInfo.weddingDate, todoMonths.getString(defaultWeddingPlan))
            val categoryName = defaultTodo.getString("Category")
            val categoryID = findCategoryId(allCategories, categoryName)

            newTodo.weddingCategory = categoryID
            val description = defaultTodo.getString("Description")
            newTodo.toDoDescription = description
            val toDoLinkTitle = defaultTodo.getString("LinkTitle")
            newTodo.toDoLinkTitle = toDoLinkTitle
            val toDoLinkURL = defaultTodo.getString("LinkURL")
            newTodo.toDoLinkURL = toDoLinkURL

            dbDataSource.saveModel(newTodo)

            n+=1
        }
    }
    /**
     * Each DefaultBudgetItems object becomes a budget item named after its Category. It gets a
     * zero amount, its Description as notes, and its whole-number Percent turned into a fraction.
     */
    private fun generateInitialDataDefaultBudgetItems(jObject: JSONObject){
        val defaultBudgetItemsArray  = jObject.getJSONArray("DefaultBudgetItems")
        val budgetItemsCount = defaultBudgetItemsArray.length()
        var n = 0
        while(n < budgetItemsCount){
            val defaultBudgetItem = defaultBudgetItemsArray.getJSONObject(n)
            val newBudgetItem = dbDataSource.createNewWeddingBudgetItem()
            val budgetCategory = defaultBudgetItem.getString("Category")
            newBudgetItem.itemName  = budgetCategory
            // The integer percent is divided by 100 as a double, so a Percent of 15 stores 0.15.
            newBudgetItem.budgetPercentage = defaultBudgetItem.getInt("Percent").toDouble()/100
            newBudgetItem.budgetAmount = 0
            val budgetDescription = defaultBudgetItem.getString("Description")
            newBudgetItem.itemNotes = budgetDescription
            dbDataSource.saveModel(newBudgetItem)
            n++
        }
    }
    /**
     * Each DefaultDayOfEntries object becomes a day-of entry named after its Event, with start and
     * end times placed on the wedding's calendar day.
     */
    private fun generateInitialDataDefaultDayOfEntries(jObject: JSONObject, weddingDate: Date){
        val defaultDayOfEntries  = jObject.getJSONArray("DefaultDayOfEntries")
        // Times use a 12-hour clock with an AM/PM marker, so a StartTime of 02:30 PM yields hours
        // 14 and minutes 30.
        val dayOfDefaultEntryFormat = SimpleDateFormat("hh:mm aaa")
        val dayOfItemsCount = defaultDayOfEntries.length()
        var  n = 0
        while(n < dayOfItemsCount){
            val dayOfItem = defaultDayOfEntries.getJSONObject(n)
            val newDayOfEntry = dbDataSource.createNewWeddingDayOfEntryItem()
            val eventName = dayOfItem.getString("Event")
            newDayOfEntry.eventName  = eventName
            var parsedTime = dayOfDefaultEntryFormat.parse(dayOfItem.getString("StartTime"))
            var calendar = Calendar.getInstance()
            calendar.time =  weddingDate
            // Year, month and day come from the imported calendar extensions applied to a calendar
            // set to the wedding date. The parsed hours and minutes replace its time of day, and
            // seconds are zeroed.
            calendar.set(calendar.getYear(), calendar.getMonth(), calendar.getDay(), parsedTime.hours, parsedTime.minutes, 0)
            newDayOfEntry.startDate = calendar.time

            val endTime = dayOfItem.getString("EndTime")
            // An empty EndTime leaves the entry without an end date, while getString on a missing
            // key throws instead.
            if (endTime == null || endTime.isEmpty()){
                newDayOfEntry.endDate = null
            }else{
                parsedTime = dayOfDefaultEntryFormat.parse(dayOfItem.getString("EndTime"))
                calendar = Calendar.getInstance()
                calendar.time =  weddingDate
                calendar.set(calendar.getYear(), calendar.getMonth(), calendar.getDay(), parsedTime.hours, parsedTime.minutes, 0)
                newDayOfEntry.endDate = calendar.time
            }

            dbDataSource.saveModel(newDayOfEntry)
            n++
        }
    }
    private fun generateInitialData(currentWeddingInfo: WeddingInfo){

        // An exception from any step is caught here and the remaining steps are skipped.
        // notifyPresenterOfSetUpCompleted still goes on to save the couple and the wedding.
        try {

            // the default data is seeded only once, even if finish is pressed again
            if (!hasPressedFinish) {
                // The flag is set before any work, so if a step below throws, a later call does
                // not retry the seeding.
                hasPressedFinish = true

                val resources = this.initialSetupActivity.resources
                val packageName = this.initialSetupActivity.packageName
                // The object must hold the Categories, DefaultChecklist, DefaultVendors,
                // OtherRoles and DefaultBudgetItems arrays that the steps below read.
                val jObject = SLUtils.generateInitialDataJObject(resources, packageName)
                // Categories come first because the checklist and vendor steps look them up by
                // name.
                generateInitialDataCategories(jObject)
                generateInitialDataDefaultChecklistAndSetPlanMonths(jObject, currentWeddingInfo)
                generateInitialDataDefaultVendors(jObject)
                generateInitialDataOtherRolesAndContacts(jObject)
                generateInitialDataDefaultBudgetItems(jObject)

            }
        }catch (e: Exception){

        }
    }
}
