package com.velrerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app against the hub named by the system property {@code hub}, as a user
 * would have saved it under HUB ADDRESS, and prints what the screen shows once the hub check has
 * answered. Run with {@code mvn -q test -Dtest=Launch -Dhub=http://127.0.0.1:7070}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        MainActivityTest.saveHub(System.getProperty("hub", "http://127.0.0.1:7070"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.settle();

        WebView webView = (WebView) MainActivityTest.rootOf(activity).getChildAt(0);
        ViewGroup splash = MainActivityTest.splashOf(activity);
        System.out.println("status:  " + ((TextView) splash.getChildAt(3)).getText());
        for (int i = 0; i < splash.getChildCount(); i++) {
            View child = splash.getChildAt(i);
            if (child instanceof Button && child.isShown()) System.out.println("button:  " + ((Button) child).getText());
        }
        System.out.println("webview: " + (webView.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("loading: " + shadowOf(webView).getLastLoadedUrl());
    }
}
