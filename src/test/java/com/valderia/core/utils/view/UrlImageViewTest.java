package com.valderia.core.utils.view;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class UrlImageViewTest {

    @Test
    public void showsThePlaceholderThenTheServedImage() throws Exception {
        ReplacementServer server = new ReplacementServer();
        server.start();
        try {
            String url = ImageCacheLoaderTest.serve(server, "avatars/green.png", ImageCacheLoaderTest.png(Color.GREEN));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            UrlImageView view = new UrlImageView(activity);
            activity.setContentView(view, new FrameLayout.LayoutParams(200, 100));
            ImageView image = (ImageView) view.getChildAt(0);

            view.setImageURLByPlaceholder(url);
            Drawable placeholder = image.getDrawable();
            assertEquals(Color.rgb(0xDD, 0xDD, 0xDD), ((BitmapDrawable) placeholder).getBitmap().getPixel(0, 0));

            shadowOf(Looper.getMainLooper()).idle();
            LogEventManagerTest.await(() -> image.getDrawable() != placeholder);
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(40, shown.getWidth());
            assertEquals(Color.GREEN, shown.getPixel(10, 10));
        } finally {
            server.stop();
        }
    }
}
