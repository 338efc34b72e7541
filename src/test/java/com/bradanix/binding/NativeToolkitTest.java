/*
 * Robolectric tests of NativeToolkit through its public calls. Each test checks a result the game
 * can see: values in the "apprater" shared preferences, messages to Unity read back as "Unity" log
 * lines, intents the activity started, and the FacebookView those intents build. setUp gives every
 * test a fresh activity and a toolkit that is already initialized, so one launch is always counted
 * before the test body runs.
 */
package com.bradanix.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bradanix.facebook.FacebookView;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeToolkitTest
{
    private Activity activity;
    private NativeToolkit toolkit;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the toolkit is created, because the tests expect its preferences, dialogs and
        // started intents on this activity.
        UnityPlayer.currentActivity = activity;
        toolkit = new NativeToolkit();
        toolkit.initialize("Game");
    }

    private SharedPreferences preferences()
    {
        // The tests read the same preference file the toolkit is expected to write; Robolectric
        // clears it between tests.
        return activity.getSharedPreferences("apprater", Activity.MODE_PRIVATE);
    }

    private static String lastUnityMessage()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // The stub UnityPlayer logs each message under "Unity", so the newest log is the latest
        // message, or null if none was sent.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private AlertDialog showAlert(String... buttons)
    {
        toolkit.showAlertWithTitleMessageAndButtons(activity, "Title", "Message", buttons);
        // Null when no dialog was shown; the one-entry case relies on this.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void setVersionCode(int versionCode)
    {
        // Changes the package info the shadow package manager returns, so later version lookups in
        // the toolkit see the new code.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = versionCode;
    }

    @Test
    public void initializeCountsEachLaunchAcrossStarts()
    {
        assertEquals(1, preferences().getLong("launch_count", 0));

        // A second initialize on a new instance stands for a second launch, so the stored count
        // goes from 1 to 2.
        new NativeToolkit().initialize("Game");

        assertEquals(2, preferences().getLong("launch_count", 0));
    }

    @Test
    public void alertWithThreeEntriesShowsTwoButtonsAndReportsTheSecond()
    {
        // The test expects the last entry to make no button: three entries give Yes as positive
        // and No as negative.
        AlertDialog dialog = showAlert("Yes", "No", "Unused");
        assertTrue(dialog.isShowing());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click result is only checked after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Game.AlertViewClickedButtonAtIndex(1)", lastUnityMessage());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertWithTwoEntriesShowsOneButtonAndWithOneEntryNone()
    {
        AlertDialog dialog = showAlert("OK", "Unused");
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Game.AlertViewClickedButtonAtIndex(0)", lastUnityMessage());

        // Clears the last dialog, so a null from the one-entry call proves no dialog was shown,
        // not an earlier one returned.
        ShadowAlertDialog.reset();
        assertNull(showAlert("OK"));
    }

    @Test
    public void eventsAreCountedAndADeclineBlocksThePrompt()
    {
        toolkit.appiRaterIncrementSignificantEventCount();
        assertEquals(1, preferences().getLong("event_count", 0));
        assertTrue(toolkit.appiRaterRatingConditionsHaveBeenMet());

        toolkit.appiRaterRemindLaterButtonHasBeenPressed();
        // A default of -1 shows the key was written as 0, not just missing.
        assertEquals(0, preferences().getLong("event_count", -1));
        assertTrue(toolkit.appiRaterRatingConditionsHaveBeenMet());

        toolkit.appiRaterDismissButtonHasBeenPressed();
        assertFalse(toolkit.appiRaterRatingConditionsHaveBeenMet());
    }

    @Test
    public void rateSavesTheRatedFlagStopsThePromptAndOpensTheStorePage()
    {
        toolkit.appiRaterRateButtonHasBeenPressed();

        assertTrue(preferences().getBoolean("APPIRATER_RATED_CURRENT_VERSION", false));
        assertFalse(toolkit.appiRaterRatingConditionsHaveBeenMet());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The market link is expected to carry the test app's package name as its id.
        assertEquals("market://details?id=com.example.game", intent.getDataString());
    }

    @Test
    public void newAppVersionRestartsTheCountsAndClearsTheDecline()
    {
        toolkit.appiRaterIncrementSignificantEventCount();
        toolkit.appiRaterDismissButtonHasBeenPressed();
        // Launch count becomes 2 before the update, so the later value of 1 proves a reset.
        new NativeToolkit().initialize("Game");
        assertEquals(2, preferences().getLong("launch_count", 0));

        setVersionCode(2);
        NativeToolkit updated = new NativeToolkit();
        updated.initialize("Game");

        assertTrue(updated.appiRaterRatingConditionsHaveBeenMet());
        // The reset still counts the current launch, which gives 1, not 0.
        assertEquals(1, preferences().getLong("launch_count", 0));
        assertEquals(0, preferences().getLong("event_count", -1));
        assertEquals(2, preferences().getInt("APPIRATER_CURRENT_VERSION", 0));
    }

    @Test
    public void buildVersionIsTheVersionNameOrEmptyWhenTheLookupFails()
    {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.2.3";
        assertEquals("1.2.3", toolkit.getBuildVersion());

        // With the package gone the lookup fails, and the toolkit is expected to return "" instead
        // of throwing.
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        assertEquals("", toolkit.getBuildVersion());
    }

    @Test
    public void operatingSystemVersionIsTheApiLevel()
    {
        // The expected number must match the SDK level the test runner emulates.
        assertEquals(35, toolkit.getOperatingSystemVersion());
    }

    @Test
    public void normalScreenIsNoTablet()
    {
        assertFalse(toolkit.deviceTypeIsTablet());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsATablet()
    {
        assertTrue(toolkit.deviceTypeIsTablet());
    }

    @Test
    public void idfaIsEmpty()
    {
        assertEquals("", toolkit.getIDFA());
    }

    @Test
    public void facebookPageShowsBothTextsAndTellsTheGameWhenClosed()
    {
        toolkit.openFacebookLikeWebPage("Like us", "Thanks");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookView.class.getName(), intent.getComponent().getClassName());
        assertEquals("Game", intent.getStringExtra(FacebookView.GameObjectNameKey));

        ActivityController<FacebookView> controller = Robolectric.buildActivity(FacebookView.class, intent).setup();
        // The first child of the content frame is the LinearLayout that FacebookView builds: the
        // text at index 0, the WebView at index 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) layout.getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(1);
        assertEquals("Like us", text.getText().toString());
        assertEquals(FacebookView.LikePageUrl, shadowOf(webView).getLastLoadedUrl());

        // The shadow WebView does not load pages, so the client's callback is called by hand to
        // simulate each finished load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, FacebookView.LikePageUrl);
        assertEquals("Like us", text.getText().toString());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.facebook.com/liked");
        assertEquals("Thanks", text.getText().toString());

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // The empty message from onBackPressed shows as "()".
        assertEquals("Game.FacebookViewDidClose()", lastUnityMessage());
    }
}
