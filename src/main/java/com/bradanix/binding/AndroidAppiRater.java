/*
 * Tracks, in a private SharedPreferences file, the launches and significant events since first use
 * of the installed version, and decides whether to ask the user for a store rating. init stores
 * the context and thresholds, loads the saved state, then counts a launch, so it must run before
 * any other method. Each counter change and each button handler writes all six values back through
 * saveSettings. A change of versionCode restarts the counters and clears the rated and declined
 * flags, so each app version gets its own prompt cycle.
 */
package com.bradanix.binding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Date;

class AndroidAppiRater
{
    /**
     * Thresholds are static, so each init call replaces them for every instance; these values
     * apply only until init runs.
     */
    private static int iDays_till_prompt = 5;
    private static int iLaunches_till_prompt = 5;
    private static int iEvents_till_prompt = 21;

    private static final String APPIRATER_SHARED_PREFERENCES = "apprater";

    private static final String APPIRATER_FIRST_USE_DATE = "date_firstlaunch";
    private static final String APPIRATER_USE_COUNT = "launch_count";
    private static final String APPIRATER_SIG_EVENT_COUNT = "event_count";

    private static final String APPIRATER_CURRENT_VERSION = "APPIRATER_CURRENT_VERSION";
    private static final String APPIRATER_RATED_CURRENT_VERSION = "APPIRATER_RATED_CURRENT_VERSION";
    private static final String APPIRATER_DECLINED_TO_RATE = "dontshowagain";

    /**
     * In-memory copy of the persisted state; the fields keep their Java defaults (null, 0, false)
     * when the preferences file has no first-use entry.
     */
    private Date mFirstUseDate;
    private long mUseCount;
    private long mSignificantEventCount;
    private int mCurrentVersion;
    private boolean mRatedCurrentVersion;
    private boolean mDeclinedToRate;

    private String sAppName;
    private Context mContext;

    /**
     * Always returns 0. loadSettings must fill the fields before incrementUseCountAndRate compares
     * the stored version and adds a launch.
     */
    public int init(String sAppName, int iDays_till_prompt, int iLaunches_till_prompt, int iEvents_till_prompt, Context context)
    {
        Log.v("NativeToolkit", "[AndroidAppirater]: init context == null : " + (context == null));

        this.sAppName = sAppName;
        AndroidAppiRater.iDays_till_prompt = iDays_till_prompt;
        AndroidAppiRater.iLaunches_till_prompt = iLaunches_till_prompt;
        AndroidAppiRater.iEvents_till_prompt = iEvents_till_prompt;
        this.mContext = context;

        loadSettings();

        incrementUseCountAndRate(true);

        return 0;
    }

    public void AppiRaterCalled()
    {
        incrementUseCountAndRate(true);
    }

    private void incrementUseCountAndRate(boolean canPromptForRating)
    {
        Log.v("NativeToolkit", "[AndroidAppirater]: incrementUseCountAndRate");

        incrementUseCount();
    }

    private void incrementUseCount()
    {
        Log.v("NativeToolkit", "[AndroidAppirater]: incrementUseCount");

        // Stays -1 if the package lookup throws; the exception is swallowed and -1 is then
        // compared like any other version.
        int versionCode = -1;
        try
        {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }


        // A stored version of -1 is adopted as current. On a fresh install mCurrentVersion is
        // still 0, so with any nonzero versionCode the else branch runs and the launch count
        // starts at 1.
        if (mCurrentVersion == -1)
        {

            mCurrentVersion = versionCode;

        }

        if (mCurrentVersion == versionCode)
        {

            if (mFirstUseDate == null)
            {
                mFirstUseDate = new Date();
            }

            ++mUseCount;
        }
        else
        {
            // New version: this launch becomes use 1, today becomes first use, and events and both
            // flags are cleared.
            mCurrentVersion = versionCode;
            mFirstUseDate = new Date();
            mUseCount = 1;
            mSignificantEventCount = 0;
            mRatedCurrentVersion = false;
            mDeclinedToRate = false;
        }

        saveSettings();
    }

    public void incrementSignificantEventCount()
    {
        Log.v("NativeToolkit", "[AndroidAppirater]: incrementSignificantEventCount");

        int versionCode = -1;
        try
        {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if (mCurrentVersion == -1)
        {

            mCurrentVersion = versionCode;

        }

        if (mCurrentVersion == versionCode)
        {

            if (mFirstUseDate == null)
                mFirstUseDate = new Date();

            ++mSignificantEventCount;
        }
        else
        {
            // On a version change the event itself starts the event count at 1, while launches go
            // to 0 and the first-use date is cleared instead of set.
            mCurrentVersion = versionCode;
            mFirstUseDate = null;
            mUseCount = 0;
            mSignificantEventCount = 1;
            mRatedCurrentVersion = false;
            mDeclinedToRate = false;
        }

        saveSettings();
    }

    /**
     * Every check must pass: at least iDays_till_prompt days since first use, enough launches and
     * enough events, no decline, and the current version not yet rated.
     */
    public boolean ratingConditionsHaveBeenMet()
    {
        Log.v("NativeToolkit", "[AndroidAppirater]: ratingConditionsHaveBeenMet");

        // mFirstUseDate must be non-null here.
        long timeSinceFirstLaunch = (new Date()).getTime() - mFirstUseDate.getTime();
        // Example: with iDays_till_prompt 5, timeUntilRate is 5 * 86,400,000 = 432,000,000 ms; the
        // int is widened to long by the multiply with DAY_IN_MILLIS, so large day counts do not
        // overflow.
        long timeUntilRate = iDays_till_prompt * DateUtils.DAY_IN_MILLIS;
        if (timeSinceFirstLaunch < timeUntilRate)
        {
            Log.v("NativeToolkit", "[AndroidAppirater]: ratingConditionsHaveBeenMet timeSinceFirstLaunch < timeUntilRate = " + timeSinceFirstLaunch + " < " + timeUntilRate);
            return false;
        }

        // Launch and event checks use strict less-than, so reaching a threshold exactly passes,
        // and thresholds of 0 always pass.
        if (mUseCount < iLaunches_till_prompt)
        {
            Log.v("NativeToolkit", "[AndroidAppirater]: ratingConditionsHaveBeenMet mUseCount < iLaunches_till_prompt = " + mUseCount + " < " + iLaunches_till_prompt);
            return false;
        }

        if (mSignificantEventCount < iEvents_till_prompt)
        {
            Log.v("NativeToolkit", "[AndroidAppirater]: ratingConditionsHaveBeenMet mSignificantEventCount < iEvents_till_prompt = " + mSignificantEventCount + " < " + iEvents_till_prompt);
            return false;
        }
        if (mDeclinedToRate)
        {
            Log.v("NativeToolkit", "[AndroidAppirater]: ratingConditionsHaveBeenMet mDeclinedToRate");
            return false;
        }
        if (mRatedCurrentVersion)
        {
            Log.v("NativeToolkit", "[AndroidAppirater]: ratingConditionsHaveBeenMet mRatedCurrentVersion");
            return false;
        }
        return true;
    }

    private void loadSettings()
    {
        Log.v("NativeToolkit", "[AndroidAppirater]: loadSettings mContext = " + mContext);

        SharedPreferences preferences = mContext.getSharedPreferences(APPIRATER_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // saveSettings always writes the first-use entry, so a file written by this class is
        // loaded whole.
        if (preferences.contains(APPIRATER_FIRST_USE_DATE))
        {

            // -1 is the marker saveSettings writes for a null date, and it leaves mFirstUseDate
            // null.
            long firstUseTime = preferences.getLong(APPIRATER_FIRST_USE_DATE, -1L);

            if (firstUseTime != -1)
            {
                mFirstUseDate = new Date(firstUseTime);
            }

            mUseCount = preferences.getLong(APPIRATER_USE_COUNT, 0L);

            mSignificantEventCount = preferences.getLong(APPIRATER_SIG_EVENT_COUNT, 0L);

            mCurrentVersion = preferences.getInt(APPIRATER_CURRENT_VERSION, 0);

            mRatedCurrentVersion = preferences.getBoolean(APPIRATER_RATED_CURRENT_VERSION, false);

            mDeclinedToRate = preferences.getBoolean(APPIRATER_DECLINED_TO_RATE, false);
        }
    }

    private void saveSettings()
    {
        Log.v("NativeToolkit", "[AndroidAppirater]: saveSettings, mContext = " + mContext);

        SharedPreferences.Editor editor = mContext.getSharedPreferences(APPIRATER_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();

        // Every field is written on each save, so the file mirrors the in-memory state.
        editor.putLong(APPIRATER_FIRST_USE_DATE, mFirstUseDate != null ? mFirstUseDate.getTime() : -1L);

        editor.putLong(APPIRATER_USE_COUNT, mUseCount);

        editor.putLong(APPIRATER_SIG_EVENT_COUNT, mSignificantEventCount);

        editor.putInt(APPIRATER_CURRENT_VERSION, mCurrentVersion);

        editor.putBoolean(APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion);

        editor.putBoolean(APPIRATER_DECLINED_TO_RATE, mDeclinedToRate);

        // commit writes synchronously, so the values are stored before the caller continues.
        editor.commit();
    }

    public void rateButtonHasBeenPressed()
    {
        Log.v("NativeToolkit", "[AndroidAppirater]: rateButtonHasBeenPressed mContext = " + mContext);

        mRatedCurrentVersion = true;

        // The flag is saved before the store is opened, so the rating stays recorded even if
        // starting the activity throws.
        saveSettings();

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + sAppName));

        mContext.startActivity(i);
    }

    public void remindLaterButtonHasBeenPressed()
    {
        Log.v("NativeToolkit", "[AndroidAppirater]: remindLaterButtonHasBeenPressed mContext = " + mContext);

        // Only the event count is reset, so the prompt waits for another iEvents_till_prompt
        // events while days and launches already counted still hold.
        mSignificantEventCount = 0;

        saveSettings();
    }

    public void dismissButtonHasBeenPressed()
    {
        // This blocks the prompt until a new versionCode clears the flag in incrementUseCount or
        // incrementSignificantEventCount.
        mDeclinedToRate = true;

        saveSettings();
    }
}
