/*
 * Shows a line of text above a full-height WebView of a fixed page, both built in code in onCreate
 * from three intent extras. The WebViewClient counts finished page loads and switches the text to
 * the second message from the second load on. Back finishes the activity and sends
 * FacebookViewDidClose, with an empty message, to the game object named in the intent.
 */
package com.bradanix.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

/**
 * Shows the Facebook page to like under a line of text: the first-page text while the first page
 * is up, the second-page text once a second page has loaded. Back closes it and tells the game.
 */
public class FacebookView extends Activity
{
    public static final String LikeMessageFirstKey = "LikeMessageFirstKey";
    public static final String LikeMessageSecondKey = "LikeMessageSecondKey";
    public static final String GameObjectNameKey = "GameObjectNameKey";

    // A placeholder: a game puts its own Facebook page here.
    public static final String LikePageUrl = "https://m.facebook.com/example.game";

    /**
     * Read from the intent in onCreate and used only by onBackPressed; it is null if the extra was
     * not supplied.
     */
    private String gameObjectName;
    /**
     * A field rather than a local so the anonymous WebViewClient can increment it; it starts at 0
     * for each new activity.
     */
    private int pagesLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Final so the anonymous client below can capture it; null if the extra is absent.
        final String secondPageText = getIntent().getStringExtra(LikeMessageSecondKey);
        gameObjectName = getIntent().getStringExtra(GameObjectNameKey);

        Log.v("NativeToolkit", "[FacebookView.onCreate]: gameObject = " + gameObjectName);

        final TextView textView = new TextView(this);
        textView.setText(getIntent().getStringExtra(LikeMessageFirstKey));

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The pre-increment makes the first finished load give 1, which leaves the first
                // text; the second gives 2 and switches the text, and any later load sets the same
                // text again.
                if (++pagesLoaded > 1)
                {
                    textView.setText(secondPageText);
                }
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(textView);
        // A height of 0 with weight 1 gives the WebView all the height the text line leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        webView.loadUrl(LikePageUrl);
    }

    @Override
    public void onBackPressed()
    {
        Log.v("NativeToolkit", "[FacebookView.onBackPressed]");

        finish();
        // finish() does not end this method, so the message is still sent after the activity
        // starts closing.
        UnityPlayer.UnitySendMessage(gameObjectName, "FacebookViewDidClose", "");
    }
}
