package com.valderia.core.utils.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketUtilTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheDetailsPageInTheBestStoreThenInOneNotYetUsed() throws Exception {
        ComponentName play = store("com.android.vending");
        ComponentName other = store("com.example.store");

        assertEquals(0, MarketUtil.gotoMarket(context, "com.example.diary", null, true));
        Intent first = shadowOf(context).getNextStartedActivity();
        assertEquals(play, first.getComponent());
        assertEquals(Uri.parse("market://details?id=com.example.diary"), first.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, first.getFlags());

        MarketUtil.gotoMarket(context, "com.example.diary", null, true);
        assertEquals(other, shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void savesABitmapAsAPrivateFileThatReadsBackWithItsSize() throws Exception {
        DrawableUtil.saveBitmap("entry-thumb", Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), context);

        Bitmap saved = BitmapFactory.decodeFile(new File(context.getFilesDir(), "entry-thumb.png").getPath());
        assertEquals(100, saved.getWidth());
        assertEquals(60, saved.getHeight());
    }

    private ComponentName store(String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addDataAuthority("details", null);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }
}
