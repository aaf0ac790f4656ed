package com.valderia.core.utils.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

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

        // Returns 0 when a store was opened; the com.android.vending store is chosen first, with a
        // NEW_TASK flag and the package's details URI.
        assertEquals(0, MarketUtil.gotoMarket(context, "com.example.diary", null, true));
        Intent first = shadowOf(context).getNextStartedActivity();
        assertEquals(play, first.getComponent());
        assertEquals(Uri.parse("market://details?id=com.example.diary"), first.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, first.getFlags());

        // A second call picks the other store, the one not used yet.
        MarketUtil.gotoMarket(context, "com.example.diary", null, true);
        assertEquals(other, shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void aStoreThatIsNotInstalledOpensNothing() throws Exception {
        store("com.android.vending");
        // The preferred store is not installed, so both utilities return 1 and start nothing.
        assertEquals(1, MarketUtil.gotoPrefMarket(context, "com.example.diary", "com.example.store"));
        assertEquals(1, IntentUtil.gotoPrefMarket(context, "com.example.diary", "com.example.store"));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void aBmpIsCompressedToAnImageThatDecodes() {
        ByteBuffer bmp = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
        // File header: "BM", file size 70, reserved 0, pixel data at offset 54.
        bmp.put((byte) 'B').put((byte) 'M').putInt(70).putInt(0).putInt(54);
        // 40-byte info header for 2x2 pixels, 1 plane, 24 bits and no compression; each row is
        // 2*3=6 bytes padded to 8, so 2 rows give 16 bytes of pixel data.
        bmp.putInt(40).putInt(2).putInt(2).putShort((short) 1).putShort((short) 24).putInt(0).putInt(16);
        byte[] bytes = bmp.array();
        // Fills the 16 pixel bytes, offsets 54 to 69, with 0x80.
        Arrays.fill(bytes, 54, 70, (byte) 0x80);

        // Compressed with a limit of 100, the result must still decode to a 2-pixel-wide image.
        byte[] compressed = DrawableUtil.compressImageForSize(bytes, 100);
        assertEquals(2, BitmapFactory.decodeByteArray(compressed, 0, compressed.length).getWidth());
    }

    @Test
    public void savesABitmapAsAPrivateFileThatReadsBackWithItsSize() throws Exception {
        // The file is read back from the app's files directory under the given name plus .png, at
        // 100x60.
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
