package com.velrerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app against the hub named by the system property {@code hub}, as a user
 * would have saved it under HUB ADDRESS, and prints what the screen shows once the hub check has
 * answered. Run with {@code mvn -q test -Dtest=Launch -Dhub=http://127.0.0.1:7070}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("velrerix", Context.MODE_PRIVATE)
                .edit().putString("hub_url", System.getProperty("hub", "http://127.0.0.1:7070")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.settle();

        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        ViewGroup splash = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        System.out.println("status:  " + ((TextView) splash.getChildAt(3)).getText());
        for (int i = 0; i < splash.getChildCount(); i++) {
            View child = splash.getChildAt(i);
            if (child instanceof Button && child.isShown()) System.out.println("button:  " + ((Button) child).getText());
        }
        System.out.println("webview: " + (webView.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("loading: " + shadowOf(webView).getLastLoadedUrl());
    }
}
