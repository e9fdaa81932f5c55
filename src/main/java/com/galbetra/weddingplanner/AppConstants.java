/*
 * Holds app-wide constants: string keys for Intent extras, bundles and saved preferences,
 * notification channel keys and request codes, share and store texts, and enums for event, repeat,
 * reminder, wallet and passcode choices. The display and pull-down sizes are the only values that
 * can change, because they are public non-final statics. Weekday values exist twice, as int bit
 * flags and as ScheduleRepeatWeekdays, with equal numbers. repeatWeekdays converts a
 * java.util.Calendar day into the enum form. Several enums carry an int or display string beside
 * their constant, read through getValue or toString.
 */
package com.galbetra.weddingplanner;

import java.util.Calendar;
import java.util.Map;

public class AppConstants {
    private final static String TAG = "AppConstants";
    /**
     * True when the build is not a debug build. With DEBUG false in the release config this
     * evaluates to true, and since both operands are compile-time constants the value is fixed at
     * compile time.
     */
    public final static boolean USE_PRODUCTION_SERVERS = BuildConfig.DEBUG ? false : true;

    /**
     * Each int value equals its constant's ordinal (newEvent 0, editEvent 1), so
     * values()[getValue()] gives back the same constant.
     */
    public enum EventType {
        newEvent(0),
        editEvent(1);

        int value;

        EventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Same pattern as EventType: Bride maps to 0 and Groom to 1, matching their ordinals.
     */
    public enum PeopleType {
        Bride(0),
        Groom(1);

        int value;

        PeopleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final String Main_SCROLL_DATE = "main_scroll_date";
    public static final String MAIN_ACTIVITY_CREATE_COUNT = "main_activity_create_count";
    public static final String TUTORAL_CALENDAR_SHARED = "TUTORAL_CALENDAR_SHARED";
    public static final String TUTORAL_ALL_SET_SHARED = "TUTORAL_ALL_SET_SHARED";
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final int RATE_MESSAGE_ACTIVITY_RESULTS = 100;
    /**
     * Public and not final, so these sizes start at the values shown and can be overwritten at
     * runtime; readers see whatever was last assigned.
     */
    public static int DISPLAY_HEIGHT = 1080;
    public static int DISPLAY_WIDTH = 1080;
    public static int MAX_MAIN_ACTIVITY_PULL_DOWN_DP = 70;
    public static int MAX_MAIN_ACTIVITY_PULL_DOWN_COLLAPSED_DP = 140;
    public static int MAX_DISPLAY_NUMBER_FOR_CALENDAR = 3;
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String TITLE = "title";
    public static final String PACKAGE_NAME =
            "com.google.android.gms.location.sample.locationaddress";
    /**
     * Formed by appending a suffix to PACKAGE_NAME, which gives these three keys distinct names
     * under one prefix; both parts are constants, so the joining happens at compile time.
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME +
            ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME +
            ".LOCATION_DATA_EXTRA";
    public static final String RESULT_DIALOG_TITLE = "title";
    public static final String RESULT_DESCRIPTION = "description";
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    public static final String PLAY_URL = "http://play.google.com/";
    public static final String TEMP_PIC_PREFIX = "IMG";
    public static final String AUTHORITY = "com.galbetra.weddingplanner.export.provider";
    /**
     * A fraction, not a percentage: 0.33 keeps about a third of a dimension, so a 1080 pixel side
     * scaled by it becomes about 356.
     */
    public static final float BITMAP_SIZE_PERCENT = 0.33F;
    public static final float BLUR_RADIUS = 25.0F;
    public static final String SHARE_SUBJECT = "Check out Wedding Planner";

    ///int values for representing days of the week
    public final static int sunday = 0x01;
    /**
     * Each day is a single bit, doubling from sunday's 0x01 up to saturday's 0x40, so days combine
     * with bitwise OR into one mask. For example, monday and friday together give 0x02 | 0x20 =
     * 0x22, and a day is tested with (mask & day) != 0.
     */
    public final static int monday = 0x02;
    public final static int tuesday = 0x04;
    public final static int wednesday = 0x08;
    public final static int thursday = 0x10;
    public final static int friday = 0x20;
    public final static int saturday = 0x40;

    public static final int BUDGET_DEFAULT_ITEM_COUNT = 100;
    public final static int BUDGET_MIN_AMOUNT = 100;

    public static final String EVENT_TYPE = "eventtype";
    public final static String ID = "id";
    public final static String COLOR_ID = "color_id";
    public static final String EMAIL = "email";
    public static final String NAME = "name";
    public static final String URI = "uri";
    public static final String DATE = "date";
    public static final String POSITION = "position";
    ///Share date between component
    public static final String RESULT_ADDED_BACKGROUND_ID = "new ingredient";
    public static final String RESULT_REMOVED_BACKGROUND_ID = "new ingredient";
    public static final String RESULT_EMAIL = "result email";
    public static final String RESULT_INGREDIENT = "new ingredient";
    public static final String RESULT_POSITION = "result position";
    public static final String RESULT_SHOPPING_LIST = "result position";
    public static final String RESULT_CHECKLIST = "checklist";
    public static final String RESULT_ITEM = "item";
    public static final String RESULT_COLOR_ID = "color";
    public static final String RESULT_DELETE_ITEM = "remove";
    public static final String FAMILY_MEMBER = "family_member";
    public static final String CONTACT_LIST = "CONTACT_LIST";
    public static final String RECIPE = "recipe";
    public static final String RECIPE_ITEM = "recipeItem";
    public static final String RECIPE_TYPE = "recipetype";
    public static final String SHOPPINGLIST = "SHOPPINGLIST";
    public static final String SHOPPING_LIST_ITEM = "SHOPPINGLISTITEM";
    public static final String TODO = "todo";
    public static final String BASE_MODEL_ITEM = "base model item";
    public static final String MODEL_ID = "MODEL_ID";
    public static final String WALLET_MONTH_MODEL = "WALLET_MONTH_MODEL";
    public static final String WALLET_TRANSACTION = "WALLET_TRANSACTION";
    public static final String IS_NEW_ENTRY = "IS_NEW_ENTRY";
    public static final String IS_FROM_MAIN = "IS_FROM_MAIN";
    public static final String IS_WALLET = "is wallet";
    public static final String DELETED_BACKGROUND_PHOTOS = "deleted_background_photos";
    public static final String SELECTED_FAMILY_MEMBER_DOC_ID = "selected_family_member_doc_id";
    public static final String SELECTE_PHOTO_ROLL_POSITION = "select_photo_roll_position";
    public static final String PASSED_VERIFICATION = "passed_verification";
    public static final String PASSED_INITIAL_SETUP = "passed_initial_setup";
    public static final String URI_NEEDS_ROTATION = "uri_needs_rotation";
    public static final String PASSCODE_STRING = "passcode_string";
    public static final String WELCOME_START = "WELCOME_START";

    ///String preferences
    public static final String EXPORTER = "export type";

    public static final String DISABLED_BACK_BUTTON = "DISABLED_BACK_BUTTON";
    public static final String SHOW_ALL_ANDROID_CALENDARS = "SHOW_ALL_ANDROID_CALENDARS";
    public static final String AD_PREFERENCE = "AD_PREFERENCE";
    public static final String WEATHER_LOCATION_STRING = "WEATHER_LOCATION_STRING";
    public static final String WEATHER_IS_ON_FAHRENHEIT = "WEATHER_IS_ON_Fahrenheit";
    public static final String PREFERENCES = "my preferences";
    public static final String PURCHASE_MODEL = "purchase_model";
    public static final String ANIMATION_NEEDED = "ANIMATION_NEEDED";
    public static final String ANDROID_CALENDAR_NEXT_COLOR = "android_calendar_next_color";

    public enum UnitType {Fahrenheit, Celsius};
    public enum ExportType {HTML, CSV};
    public enum TextViewPosition{TOP, CENTER, BOTTOM};
    public enum Direction {LEFT, RIGHT};
    public enum RecipeRatingType {On, Off, OnWithStarNotSelected};
    /**
     * The int values run 0 to 4 in declaration order, so each equals its constant's ordinal.
     */
    public enum TodoEditTextType{dueDate(0), dueTime(1), startTime(2), endTime(3), repeatUntil(4);

        int value;

        TodoEditTextType(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    };

    /**
     * Six labels, the same count and order as the ReminderType constants from off to weeks, so
     * index i here sits beside the ith constant.
     */
    public static final String[] displayReminderTypes = new String[]{"Off", "On time", "minutes before", "hours before", "days before", "weeks before"};
    /**
     * Twelve minute choices stored as strings, from 5 to 60 in steps of 5; a numeric use needs
     * parsing, e.g. Integer.parseInt on "15" gives 15.
     */
    public static final String[] displayMinutesReminder = new String[]{"5","10", "15", "20", "25","30" ,"35" ,"40" ,"45" ,"50" ,"55","60"};
    public final static int HOURS_FROM_MIDNIGHT = 8;

    /**
     * Joins the market scheme prefix with the application id from BuildConfig; both are constants,
     * so this is a compile-time string.
     */
    public static final String PLAY_STORE_URI = "market://details?id=" + BuildConfig.APPLICATION_ID;
    /**
     * A format string with two %s slots, filled in order: the first argument lands after the iOS
     * line and the second after the Android line, as in String.format(SHARE_MESSAGE, iosLink,
     * androidLink).
     */
    public static final String SHARE_MESSAGE = "Check out this app:\n\nWedding Planner for iOS\n%s\n\nWedding Planner for Android\n%s";
    /**
     * Ends in id= with nothing after it, so a package id must be appended before the link is
     * complete.
     */
    public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
    public static final String APPLE_PLAY_URL = "https://apple.co/2fMimpJ";
    public static final int EMAIL_INTENT = 22;



    /**
     * Each constant carries a display label, and toString returns it instead of the constant name.
     * BiWeekly therefore prints as Bi-Weekly wherever the enum is turned into text, for example by
     * string concatenation or in an ArrayAdapter, while name() still returns BiWeekly.
     */
    public static enum RepeatType{DoesNotRepeat("Does not repeat"), Daily ("Daily"), Weekly ("Weekly"), BiWeekly ("Bi-Weekly"), Monthly("Monthly"), Yearly("Yearly"), Multiple("Multiple");
        String value;

        RepeatType(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }

        @Override
        public String toString(){
            return this.value;
        }

    };

    /**
     * Maps a java.util.Calendar day-of-week constant (1 for SUNDAY through 7 for SATURDAY) to the
     * matching bit-flag enum; for example Calendar.WEDNESDAY, which is 4, returns wednesday with
     * value 0x08. Any value outside 1 to 7 falls through the switch and is returned as sunday
     * rather than rejected.
     */
    public static ScheduleRepeatWeekdays repeatWeekdays(int weekDay){
        switch (weekDay) {
            case Calendar.SUNDAY:
                return ScheduleRepeatWeekdays.sunday;
            case Calendar.MONDAY:
                return ScheduleRepeatWeekdays.monday;
            case Calendar.TUESDAY:
                return ScheduleRepeatWeekdays.tuesday;
            case Calendar.WEDNESDAY:
                return ScheduleRepeatWeekdays.wednesday;
            case Calendar.THURSDAY:
                return ScheduleRepeatWeekdays.thursday;
            case Calendar.FRIDAY:
                return ScheduleRepeatWeekdays.friday;
            case Calendar.SATURDAY:
                return ScheduleRepeatWeekdays.saturday;
        }
        return ScheduleRepeatWeekdays.sunday;
    }

    public enum ReminderType {off, onTime, minutes, hours, days, weeks}

    /**
     * Uses the same bit values as the sunday to saturday int constants above, so getValue() of a
     * constant can be ORed into, or tested against, the same day mask.
     */
    public enum ScheduleRepeatWeekdays {sunday(0x01),
        monday(0x02),
        tuesday(0x04),
        wednesday(0x08),
        thursday(0x10),
        friday(0x20),
        saturday(0x40);

        int value;

        ScheduleRepeatWeekdays(int value) {
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }};

    public static final String ANDROID_CALENDAR_ACCOUNT_NAME = "Family Organizer";
    public static final String ANDROID_CALENDAR_OWNER_NAME = "Family Organizer";
    public static final String ANDROID_CALENDAR_MESSAGE = "Please edit from the Family Organizer App.";

    public static final String DEFAULTS_FAMILY_MEMBER_ID = "DEFAULTS_FAMILY_MEMBER_ID";
    public static final String DEFAULTS_ASSIGN_OWNER_EMAIL = "DEFAULTS_ASSIGN_OWNER_EMAIL";
    public static final String DEFAULTS_USER_SYNCED = "DEFAULTS_USER_SYNCED";
    public static final String DEFAULTS_HAS_PROMPTED_REMOTE = "DEFAULTS_HAS_PROMPTED_REMOTE";
    /**
     * These three request codes are all distinct (101010, 101011, 101012). Android matches
     * PendingIntents partly by request code, so keeping them apart stops one from replacing
     * another that has an equal Intent.
     */
    public static final int INCOMPLETE_PENDING_INTENT_REQUEST_CODE = 101011;
    public static final int INCOMPLETE_NOTIFICATION_REQUEST_CODE = 101010;
    public final static String REMOTE_CONFIG_SYNC_ENABLED_KEY = "REMOTE_CONFIG_SYNC_ENABLED_KEY";
    public final static String NOTIFY_CB_DOC_KEY = "NOTIFY_MANAGED_OBJECT_KEY";
    public final static String NOTIFY_CB_DOC_IS_NEW_KEY = "NOTIFY_MANAGED_OBJECT_IS_NEW_KEY";
    public final static String NOTIFY_CB_DOC_SENDER_KEY = "NOTIFY_MANAGED_OBJECT_SENDER_KEY";
    public final static String NOTIFY_CB_DOC_TODO_CHECKBOX_KEY = "NOTIFY_CB_DOC_TODO_CHECKBOX_KEY";
    public final static String NOTIFY_DEVICE_USER_CHANGED = "NOTIFY_DEVICE_USER_CHANGED";
    public final static String NOTIFY_SYNC_COMPLETED = "NOTIFY_SYNC_COMPLETED";
    public final static String NOTIFY_CB_DOC_CHANGED = "NOTIFY_CB_DOC_CHANGED";
    public final static  String NOTIFY_EMAIL_INVITE_SENT = "NOTIFY_EMAIL_INVITE_SENT";
    public final static String NOTIFY_CB_DOC_DELETED = "NOTIFY_CB_DOC_DELETED";
    public final static String NOTIFY_SYNC_LOGOUT = "NOTIFY_SYNC_LOGOUT";
    public final static String NOTIFY_SYNC_PULL_IDLE = "NOTIFY_SYNC_PULL_IDLE";
    public final static long SECONDS_BEFORE_NOTIFY_PULL_IDLE = 5L;
    public static final String NOTIFICATION_WEDDING_PLANNER_REMINDER_CHANNEL_ID = "notification_wedding_planner_reminder_channel_id";
    public static final String NOTIFICATION_FAMILY_AND_REMINDER_SCHEDULE_ID_KEY = "notification_family_and_reminder_schedule_key";
    public static final String NOTIFICATION_FAMILY_AND_REMINDER_TODO_ID_KEY = "notification_family_and_reminder_todo_key";
    public static final String NOTIFICATION_FAMILY_AND_REMINDER_BUNDLE_KEY = "notification_family_and_reminder_bundle_key";
    public static final String HIDE_REMOVE_BUTTON_BOOLEAN = "hide_remove_button_boolean";
    public static final int INCOMPLETE_NOTIFICATION_MANAGER_REQUEST_CODE = 101012;
    public static final String INCOMPLETE_NOTIFICATION_CALCULATION_DATE = "incomplete_notification_calculation_date";
    public static final String FILTER_MEMBER_ID = "filter member id";
    public static final String FILTER_SEARCH = "filter search";
    public static final String ONLY_CHECKBOX = "ONLY_CHECKBOX";
    public static final String ONLY_SUBMIT = "ONLY_SUBMIT";
    public static final String SCHEDULE = "schedule";
    public static final String TODO_ID = "todo_id";
    public static final String SCHEDULE_ID = "schedule_id";
    public static final String CAL_ID_LIST = "CAL_ID_LIST";
    public static final String SELECTED_CAL_ID = "SELECTED_CAL_ID";
    public static final String MUSIC_PLAY_ON_START_IS_ON = "MUSIC_PLAY_ON_START_IS_ON";
    public static final String MUSIC_TITLE = "MUSIC_TITLE";
    public static final String MUSIC_URI = "MUSIC_URI";
    public static final String WEATHER_FEATURE_IS_ON = "WEATHER_FEATURE_IS_ON";
    public static final String PRIVACY_URL = "https://www.app-vendor.example/privacy";
    public static final String PASSCODE_STATE = "passcode_state";
    public static final String CURRENT_FIREBASE_TOKEN = "current_firebase_token";
    public static final String USER_EMAIL = "user_email";
    public static final String PREVIOUSLY_LOGIN  = "previously_login";
    public final static String HAS_PASSCODE = "has_passcode";
    public final static String HAS_RATED = "HAS_RATED";
    public final static String HAS_SHOWN_RATE = "HAS_SHOWN_RATE";

    public static enum ScheduleRepeatType {off, daily, weekly, biweekly, monthly, yearly, custom}

    public static Map<String, Object> buildScheduleCalendarInfo(String key) {
        return null;
    }

    public enum DataModelType { Schedule, Todo, Recipes, Checklists, StickyNotes, Journal, Wallet, AndroidSchedule }

    public enum ScheduleRepeatIntervalType {
        dayOfTheMonth,
        lastDayOfTheMonth,
        weekOfTheMonth,
        lastWeekdayOfTheMonth,
        dayOfTheMonthOfTheYear,
        weekdayOfTheMonthOfTheYear,
        lastWeekdayOfTheMonthOfTheYear,
    }

    public enum EditTextType{startDate(0), endDate(1), startTime(2), endTime(3), repeatUntil(4);

        int value;

        EditTextType(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    };

    public enum PasscodeStates{SetPasscode, ReEnterPasscode, EnterPasscode, EnterOldPasscode, EnterNewPasscode, ReEnterNewPasscode, TurnOffPasscode};

    public enum WalletEditTextType{date, repeatUntil};

    public static final String TUTORAL_WELCOME_SHARED = "TUTORAL_WELCOME_SHARED";
    public static final String TUTORAL_SEARCH_SHARED = "TUTORAL_SEARCH_SHARED";

    /**
     * Each constant holds a display label in a private field. toString returns that label while
     * the inherited name() still returns the identifier, so autoAndGas prints as Auto & Gas but
     * name() gives autoAndGas.
     */
    public static enum WalletDefaultCategory{
        noCategory("No Category"),
        autoAndGas("Auto & Gas"),
        dining("Dining"),
        entertainment("Entertainment"),
        extracurriculars("Extracurriculars"),
        groceries("Groceries"),
        homeAndUtilities("Home & Utilities"),
        income("Income"),
        shopping("Shopping");

        private final String name;

        private WalletDefaultCategory(String s) {
            name = s;
        }

        /**
         * Compares against the label, not the identifier, and is case-sensitive: equalsName("Auto
         * & Gas") is true, while "autoAndGas" or "auto & gas" is false.
         */
        public boolean equalsName(String otherName) {
            // (otherName == null) check is not needed because name.equals(null) returns false
            return name.equals(otherName);
        }

        public String toString() {
            return name;
        }
    }

}
