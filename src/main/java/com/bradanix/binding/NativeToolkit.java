/*
 * Bridges Unity code and Android: Unity calls these public methods, and results go back either as
 * return values or through UnityPlayer.UnitySendMessage to the game object named in initialize. A
 * single AndroidAppiRater, created in initialize, handles the rating calls, so initialize must
 * come first. The other methods read device and package details from UnityPlayer.currentActivity,
 * show a native alert, or launch FacebookView.
 */
package com.bradanix.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.bradanix.facebook.FacebookView;
import com.unity3d.player.UnityPlayer;

public class NativeToolkit
{
    /**
     * Receiver for the UnitySendMessage callbacks from the alert buttons; it is also passed to
     * FacebookView.
     */
    private String callbackObjectName;
    private AndroidAppiRater androidAppiRater;

    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;

    /**
     * Must run before any appiRater method, because they all go through androidAppiRater. All
     * thresholds are 0, so days, launches and events are always met, and only a decline or a rating
     * of the current version blocks the prompt.
     */
    public void initialize(String gameObject)
    {
        callbackObjectName = gameObject;

        Log.v("NativeToolkit", "[NativeTooking.initialize]: gameObject = " + gameObject);
        androidAppiRater = new AndroidAppiRater();
        androidAppiRater.init("com.example.game", 0,0,0, UnityPlayer.currentActivity);
    }

    public void showAlertWithTitleMessageAndButtons(Context context, String title, String message, String[] buttons)
    {
        Log.v("NativeToolkit", "showAlertWithTitleMessageAndButtons");

        // length is one less than the button count: one button shows nothing, two give only a
        // positive button, and three or more add a negative button from buttons[1]. An empty array
        // gives -1 and no dialog.
        int length = buttons.length - 1;
        if (length >= 1)
        {
            alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            // Not cancelable, so the dialog closes only through its buttons, and each button press
            // is reported to Unity.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The index reaches Unity as the string "0"; the negative button sends "1".
                    UnityPlayer.UnitySendMessage(callbackObjectName, "AlertViewClickedButtonAtIndex", "0");
                }
            });

            if (length > 1)
            {
                alertDialogBuilder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UnityPlayer.UnitySendMessage(callbackObjectName, "AlertViewClickedButtonAtIndex", "1");
                        dialog.cancel();
                    }
                });
            }

            // context must be an Activity or the cast throws; the builder is filled on the calling
            // thread, and only create and show run on the UI thread.
            Activity activity = (Activity) context;
            // Final copy for the Runnable; alertDialog is overwritten by each dialog shown.
            final AlertDialog.Builder builder = alertDialogBuilder;
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
    }

    public void appiRaterRateButtonHasBeenPressed()
    {
        Log.v("NativeToolkit", "appiRaterRateButtonHasBeenPressed");
        androidAppiRater.rateButtonHasBeenPressed();
    }

    public void appiRaterRemindLaterButtonHasBeenPressed()
    {
        Log.v("NativeToolkit", "appiRaterRemindLaterButtonHasBeenPressed");
        androidAppiRater.remindLaterButtonHasBeenPressed();
    }

    public void appiRaterDismissButtonHasBeenPressed()
    {
        Log.v("NativeToolkit", "appiRaterDismissButtonHasBeenPressed");
        androidAppiRater.dismissButtonHasBeenPressed();
    }

    public void appiRaterIncrementSignificantEventCount()
    {
        Log.v("NativeToolkit", "appiRaterIncrementSignificantEventCount");
        androidAppiRater.incrementSignificantEventCount();
    }

    public boolean appiRaterRatingConditionsHaveBeenMet()
    {
        Log.v("NativeToolkit", "appiRaterRatingConditionsHaveBeenMet");
        return androidAppiRater.ratingConditionsHaveBeenMet();
    }

    public String getBuildVersion()
    {
        String pkg = UnityPlayer.currentActivity.getPackageName();
        PackageInfo packageInfo = null;

        try
        {
            packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(pkg, 0);
        }
        catch (Exception e)
        {
            Log.v("NativeToolkit", "getBuildVersion error message " + e.getMessage());
        }

        // Returns the versionName, or an empty string if the package lookup failed.
        String version = packageInfo != null ? packageInfo.versionName : "";

        Log.v("NativeToolkit", "getBuildVersion version " + version);

        return version;
    }

    public int getOperatingSystemVersion()
    {
        // The API level of the running device, as an integer.
        return Build.VERSION.SDK_INT;
    }

    public boolean deviceTypeIsTablet()
    {
        // Masks the size bits of screenLayout; LARGE and XLARGE both count as tablet, since XLARGE
        // has the higher value.
        boolean isTablet = (UnityPlayer.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        Log.v("NativeToolkit", "deviceTypeIsTablet isTablet " + isTablet);

        return isTablet;
    }

    public void openFacebookLikeWebPage(String firstPageText, String secondPageText)
    {
        Log.v("NativeToolkit", "openFacebookLikeWebPage firstPageText " + firstPageText + " secondPageText " + secondPageText);

        // Carries both texts and callbackObjectName as extras, so initialize must have run for the
        // name to be set.
        Intent intent = new Intent(UnityPlayer.currentActivity, FacebookView.class);
        intent.putExtra(FacebookView.LikeMessageFirstKey, firstPageText);
        intent.putExtra(FacebookView.LikeMessageSecondKey, secondPageText);
        intent.putExtra(FacebookView.GameObjectNameKey, callbackObjectName);

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public String getIDFA()
    {
        Log.v("NativeToolkit", "getIDFA");

        // No lookup is done, and callers always get an empty string.
        return "";
    }
}
