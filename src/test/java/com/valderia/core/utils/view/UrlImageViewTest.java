/*
 * Tests UrlImageView under Robolectric, using a ReplacementServer and the raw-response endpoints
 * that ImageCacheLoaderTest.answerEachRequest sets up. The first test checks three things in
 * order: a grey placeholder appears at once, the served bitmap replaces it once the main looper
 * runs, and a URL set while a slower load is still pending is what stays on screen. The second
 * test serves a cut-off chunked body and an HTML page. It checks that neither shows, neither is
 * written to the cache directory, and the request counter stops at four tries per URL.
 * LogEventManagerTest.await waits for the background loads by advancing the main looper clock.
 */
package com.valderia.core.utils.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valderia.core.func.base.ImageCacheLoaderTest;
import com.weldevik.xinyin.mooddiary.LogEventManagerTest;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class UrlImageViewTest {
    /**
     * The second test passes this to answerEachRequest and reads it as the number of requests
     * served. JUnit 4 builds a fresh test instance for each method, so the count starts at zero in
     * each test.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Test
    public void showsThePlaceholderThenTheServedImage() throws Exception {
        ReplacementServer server = new ReplacementServer();
        server.start();
        try {
            // The URL serves a solid green PNG, so a single pixel later shows which image the view
            // holds.
            String url = ImageCacheLoaderTest.serve(server, "avatars/green.png", ImageCacheLoaderTest.png(Color.GREEN));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            UrlImageView view = new UrlImageView(activity);
            // The view is attached to a set-up activity with a fixed 200 by 100 size, as it would
            // be on screen.
            activity.setContentView(view, new FrameLayout.LayoutParams(200, 100));
            // The view holds its ImageView as child 0, and every drawable check reads from it.
            ImageView image = (ImageView) view.getChildAt(0);

            view.setImageURLByPlaceholder(url);
            Drawable placeholder = image.getDrawable();
            // The placeholder must be in place before any looper idle, and its pixel at (0,0) is
            // the grey 0xDDDDDD.
            assertEquals(Color.rgb(0xDD, 0xDD, 0xDD), ((BitmapDrawable) placeholder).getBitmap().getPixel(0, 0));

            // Idling runs the posted work, and await then keeps advancing the clock until a
            // drawable other than the placeholder instance is shown.
            shadowOf(Looper.getMainLooper()).idle();
            LogEventManagerTest.await(() -> image.getDrawable() != placeholder);
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // A 40-pixel-wide bitmap that is green at (10,10) is the decoded served image, not the
            // placeholder.
            assertEquals(40, shown.getWidth());
            assertEquals(Color.GREEN, shown.getPixel(10, 10));

            // A new URL while the first load is under way, with the progress bar still shown.
            byte[] red = ImageCacheLoaderTest.png(Color.RED);
            // The raw response is a status line, a Content-Length equal to the red PNG's byte
            // count, and then the body.
            String slow = ImageCacheLoaderTest.answerEachRequest(hits, 1000, ("HTTP/1.1 200 OK\r\nContent-Length: " + red.length + "\r\n\r\n").getBytes(), red);
            String blue = ImageCacheLoaderTest.serve(server, "avatars/blue.png", ImageCacheLoaderTest.png(Color.BLUE));
            view.setImageURL(slow, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // The blue URL is set while the red request is still pending, and it must replace that
            // request.
            view.setImageURL(blue, 0);
            shadowOf(Looper.getMainLooper()).idle();
            LogEventManagerTest.await(() -> pixel(image) == Color.BLUE);
            // Twenty rounds of a 100 ms sleep and an idle give the slow red response time to
            // finish, so the last assertion shows that a late result does not overwrite the newer
            // URL.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Color.BLUE, pixel(image));
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void aBodyCutOffOrNoImageIsNeitherShownNorCachedAndIsTriedThreeTimesMore() throws Exception {
        // The header opens a chunk of hex 400 (1024) bytes, only the PNG follows, and no closing
        // zero-length chunk is sent, so the body never completes.
        String cut = ImageCacheLoaderTest.answerEachRequest(hits, 0, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes(), ImageCacheLoaderTest.png(Color.RED));
        // The response is a complete 19-byte HTML body with status 200, so the request succeeds
        // but the bytes are no image.
        String page = ImageCacheLoaderTest.answerEachRequest(hits, 0, "HTTP/1.1 200 OK\r\nContent-Length: 19\r\n\r\n".getBytes(), "<html>login</html>\n".getBytes());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // Each URL gets its own view in the same frame, so the views can be found again by child
        // index.
        for (String url : new String[]{cut, page}) {
            UrlImageView view = new UrlImageView(activity);
            frame.addView(view, new FrameLayout.LayoutParams(200, 100));
            view.setImageURL(url);
        }
        // Eight hits over two URLs means each URL is requested four times: one first try and three
        // retries.
        LogEventManagerTest.await(() -> hits.get() == 8);
        // Four more seconds followed by the same count of 8 shows that no retry comes after the
        // fourth.
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, hits.get());
        for (int i = 0; i < 2; i++) {
            assertNull(((ImageView) ((UrlImageView) frame.getChildAt(i)).getChildAt(0)).getDrawable());
        }
        // The cache file name checked here is the URL with every slash removed.
        assertFalse(new File(activity.getCacheDir(), cut.replace("/", "")).exists());
        assertFalse(new File(activity.getCacheDir(), page.replace("/", "")).exists());
    }

    /**
     * Returns the pixel at (10,10), or 0 when there is no BitmapDrawable, so polling before any
     * load finishes does not throw.
     */
    private static int pixel(ImageView image) {
        Drawable drawable = image.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(10, 10) : 0;
    }
}
