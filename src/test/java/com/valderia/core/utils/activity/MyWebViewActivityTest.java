/*
 * Opens MyWebViewActivity through startActivityWithTitle from a plain activity, then builds it
 * from the captured intent to check its title bar, title colour, loaded URL and handling of a mail
 * link.
 */
package com.valderia.core.utils.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.valderia.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewActivityTest {

    @Test
    public void opensThePageWithItsTitleBar() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MyWebViewActivity.startActivityWithTitle(caller, "https://diary.example/help", "Help", Color.WHITE, Color.BLUE);

        // Building from the captured intent carries over the extras that startActivityWithTitle
        // set.
        MyWebViewActivity page = Robolectric.buildActivity(MyWebViewActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TextView title = page.findViewById(R.id.tv_webview_title);
        assertEquals("Help", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_webview_top).getVisibility());
        assertEquals("https://diary.example/help", shadowOf(page.webView).getLastLoadedUrl());

        // A mail link with no mail app on the device starts nothing.
        shadowOf(page.getApplication()).checkActivities(true);
        // The client claims the mail link by returning true, so the WebView does not load it, yet
        // no activity is started.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "mailto:help@diary.example"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
