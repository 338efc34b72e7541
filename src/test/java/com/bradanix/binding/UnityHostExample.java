/*
 * Drives one NativeToolkit through every call in the order a game might use them, and prints
 * results instead of asserting them. The run fails only when something throws, not when a value is
 * wrong. Each call feeds the next: the click result shows up in the log stream, and each started
 * intent is read off the activity's queue before the next call adds another.
 */
package com.bradanix.binding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanix.facebook.FacebookView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: Robolectric plays the device, and each message sent back to Unity
 * is printed as "V/Unity: gameObject.method(message)". Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run()
    {
        // Sends all logs, including the stub's "Unity" lines, to standard output.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, getBuildVersion would print whatever default version name the test package
        // has.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0";
        UnityPlayer.currentActivity = activity;

        NativeToolkit toolkit = new NativeToolkit();
        toolkit.initialize("GameController");

        // The empty third entry is expected to make no button; the negative "No" click reports
        // index 1.
        toolkit.showAlertWithTitleMessageAndButtons(activity, "Enjoying the game?", "Tell us.", new String[] { "Yes", "No", "" });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        toolkit.appiRaterIncrementSignificantEventCount();
        System.out.println("ratingConditionsHaveBeenMet: " + toolkit.appiRaterRatingConditionsHaveBeenMet());
        toolkit.appiRaterRemindLaterButtonHasBeenPressed();
        toolkit.appiRaterRateButtonHasBeenPressed();
        // getNextStartedActivity removes the intent it returns, so the Facebook intent read later
        // is not this market intent.
        System.out.println("rate opens: " + shadowOf(activity).getNextStartedActivity().getDataString());
        toolkit.appiRaterDismissButtonHasBeenPressed();
        System.out.println("ratingConditionsHaveBeenMet after dismiss: " + toolkit.appiRaterRatingConditionsHaveBeenMet());

        System.out.println("getBuildVersion: " + toolkit.getBuildVersion());
        System.out.println("getOperatingSystemVersion: " + toolkit.getOperatingSystemVersion());
        System.out.println("deviceTypeIsTablet: " + toolkit.deviceTypeIsTablet());
        System.out.println("getIDFA: \"" + toolkit.getIDFA() + "\"");

        toolkit.openFacebookLikeWebPage("Like us on Facebook", "Thank you!");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Built from the started intent, so the activity gets the two texts and the
        // "GameController" name as extras.
        FacebookView facebookView = Robolectric.buildActivity(FacebookView.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) facebookView.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("FacebookView shows: " + ((TextView) layout.getChildAt(0)).getText() + " over " + FacebookView.LikePageUrl);
        // Prints GameController.FacebookViewDidClose() through the log stream.
        facebookView.onBackPressed();
    }
}
