/*
 * Drives MainActivity's native OSS channel the way Dart does, against a ReplacementServer whose
 * OssHandler keeps each uploaded object. launch starts the server and activity and hooks the Dart
 * end. Calls the native code makes on the flutter OSS channel are sorted into results (upload
 * results) and progress (everything else). A client must be allocated with allocClient before
 * uploadImageFile. One test uploads a PNG file and checks the stored JPEG, the progress totals and
 * a size-capped upload with a callback template. The other maps bad requests and a freed client to
 * their error codes.
 */
package com.weldevik.xinyin.mooddiary;

import static com.weldevik.xinyin.mooddiary.DartSide.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.weldevik.xinyin.mooddiary.utils.ImageUtilTest;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.OssHandler;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AliOssManagerTest {
    /**
     * This is the channel the tests call. Replies toward Dart come on a different channel, which
     * launch filters for.
     */
    private static final String OSS = "xingyin/ali_native_oss";
    /**
     * The Dart-side hook in launch fills these lists, and the tests read them only after await
     * sees the expected size.
     */
    private final List<Map<?, ?>> results = new ArrayList<>();
    private final List<Map<?, ?>> progress = new ArrayList<>();
    /**
     * Files written here are what localImagePath points at in upload.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    private ReplacementServer server;
    private BinaryMessenger dart;

    @Before
    public void launch() throws Exception {
        server = new ReplacementServer();
        server.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Native calls toward Dart land in this lambda. Only the flutter OSS channel is kept:
        // onUploadImageFileResult goes to results and any other method to progress.
        dart.setDartSide((channel, method, arguments, result) -> {
            if (channel.equals("xingyin/ali_flutter_oss")) {
                (method.equals("onUploadImageFileResult") ? results : progress).add((Map<?, ?>) arguments);
            }
        });
    }

    @After
    public void stop() {
        // Each test gets its own server, so it is stopped here.
        server.stop();
    }

    @Test
    public void uploadsAJpegToTheServerWithProgressCompressionAndCallback() throws Exception {
        // The source file is a PNG. The stored object is later compared with this same bitmap
        // encoded as a quality-100 JPEG.
        Bitmap image = ImageUtilTest.noisyGradient();
        File png = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // allocClient answers the clientId it registered, and the endpoint points the client at
        // the local server.
        assertEquals("diary", call("allocClient", args("clientId", "diary", "accessKeyId", "STS.id", "secretKeyId", "secret",
                "securityToken", "token", "expiration", "2099-01-01T00:00:00Z", "endpoint", server.baseUrl())));
        // No log line written during allocClient may contain the secret or token values.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret") || item.msg.contains("token"));
        }

        // uploadImageFile answers the listenId at once, and the outcome arrives later through the
        // hook, hence the await.
        assertEquals("up1", call("uploadImageFile", upload("diary", "up1", "photo.png")));
        LogEventManagerTest.await(() -> results.size() == 1);
        assertEquals(Arrays.asList("up1", true), Arrays.asList(results.get(0).get("listenId"), results.get(0).get("isSucceed")));
        // The object is looked up under the bucketName and remotePath that upload supplied.
        OssHandler.StoredObject stored = OssHandler.object("moods", "2024/up1.jpg");
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, full);
        // Without compressionSize, the stored bytes equal the bitmap's quality-100 JPEG byte for
        // byte.
        assertArrayEquals(full.toByteArray(), stored.bytes);
        assertEquals("image/jpeg", stored.contentType);
        // The last progress report's totalByteSent equals the full stored length and arrives as a
        // long.
        Map<?, ?> last = progress.get(progress.size() - 1);
        assertEquals(Arrays.asList("up1", (long) stored.bytes.length), Arrays.asList(last.get("listenId"), last.get("totalByteSent")));

        Map<String, Object> compressed = upload("diary", "up2", "photo.png");
        // compressionSize caps the stored size at 20000 bytes. The callbackBody placeholders
        // ${object}, ${size} and ${x:mood} are filled from the object key, its size and
        // callbackVar.
        compressed.putAll(args("compressionSize", 20000, "callbackUrl", server.baseUrl() + "/oss-callback",
                "callbackBody", "key=${object}&size=${size}&mood=${x:mood}", "callbackVar", Collections.singletonMap("x:mood", "calm")));
        assertEquals("up2", call("uploadImageFile", compressed));
        LogEventManagerTest.await(() -> results.size() == 2);
        int size = OssHandler.object("moods", "2024/up2.jpg").bytes.length;
        assertTrue(size <= 20000);
        // The result string carries the callback body with the real stored size substituted, for
        // example key=2024/up2.jpg&size=18000&mood=calm when 18000 bytes were stored.
        assertTrue(((String) results.get(1).get("resultStr")).contains("key=2024/up2.jpg&size=" + size + "&mood=calm"));
    }

    @Test
    public void errorsAnswerTheirCodes() throws Exception {
        // The file is readable but is not an image, so it reaches the decode step rather than the
        // missing-file case.
        Files.write(new File(dir, "note.txt").toPath(), "not an image".getBytes());
        call("allocClient", args("clientId", "c", "accessKeyId", "a", "secretKeyId", "s", "securityToken", "t",
                "expiration", "e", "endpoint", server.baseUrl()));
        // A request with no clientId answers code 2, while a clientId that was never allocated
        // answers code 3.
        assertEquals("error 2", call("uploadImageFile", args("listenId", "x")));
        assertEquals("error 3", call("uploadImageFile", args("clientId", "unknown")));
        Map<String, Object> noBucket = upload("c", "x", "note.txt");
        noBucket.remove("bucketName");
        // A missing bucketName, a missing file and a non-image file each answer code 2.
        assertEquals("error 2", call("uploadImageFile", noBucket));
        assertEquals("error 2", call("uploadImageFile", upload("c", "x", "missing.png")));
        assertEquals("error 2", call("uploadImageFile", upload("c", "x", "note.txt")));
        // After deallocClient, the same note.txt request that gave code 2 answers code 3, so a
        // missing client is reported ahead of a bad file.
        assertEquals("c", call("deallocClient", args("clientId", "c")));
        assertEquals("error 3", call("uploadImageFile", upload("c", "x", "note.txt")));
        // No failed request may report through onUploadImageFileResult.
        assertTrue(results.isEmpty());
    }

    /**
     * The request uses bucket moods, remotePath "2024/<listenId>.jpg" and a cache-directory path,
     * and the file need not exist.
     */
    private Map<String, Object> upload(String clientId, String listenId, String file) {
        return args("clientId", clientId, "listenId", listenId,
                "bucketName", "moods", "remotePath", "2024/" + listenId + ".jpg", "localImagePath", new File(dir, file).getPath());
    }

    /**
     * The test fails when DartSide.answer gets no answer within its wait. Errors come back as
     * "error <code>" strings.
     */
    private Object call(String method, Object arguments) throws InterruptedException {
        Object answer = DartSide.answer(dart, OSS, method, arguments);
        assertNotNull(answer);
        return answer;
    }
}
