/*
 * Tests ImageCacheLoader's download-and-cache path through ImageDownloader callbacks. Images
 * served by a local ReplacementServer are saved, found in cache by their bean, not fetched again
 * and pruned by checkImageCacheValidity, while a truncated body and a 404 fail without caching.
 * results maps each bean's index to its cache path or error map, and is concurrent because
 * callbacks may arrive off the test thread. Helpers make PNG bytes, upload them to the server and
 * run a raw socket server for malformed replies.
 */
package com.valderia.core.func.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valderia.core.utils.img.ImageDownloadBean;
import com.valderia.core.utils.img.ImageDownloader;
import com.weldevik.xinyin.mooddiary.LogEventManagerTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheLoaderTest {
    private final Map<Integer, Object> results = new ConcurrentHashMap<>();
    private final ImageDownloader.Callback callback = new ImageDownloader.Callback() {
        @Override
        public void success(int index, String cachePath) {
            results.put(index, cachePath);
        }

        @Override
        public void fail(int index, Map<String, Object> error) {
            results.put(index, error);
        }
    };
    private ReplacementServer server;

    @Before
    public void start() throws Exception {
        server = new ReplacementServer();
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void twoServedImagesAreCachedAndFoundCachedTheNextTime() throws Exception {
        byte[] red = png(Color.RED);
        byte[] blue = png(Color.BLUE);
        List<ImageDownloadBean> beans = Arrays.asList(
                new ImageDownloadBean(serve(server, "banners/red.png", red), "red"),
                new ImageDownloadBean(serve(server, "banners/blue.png", blue), "blue"));
        ImageCacheLoader loader = new ImageCacheLoader(RuntimeEnvironment.getApplication());
        // Nothing has been downloaded yet, so the cache lookup is null.
        assertNull(loader.getImageCache(beans.get(0)));

        loader.download(beans, callback);
        // Downloads run in the background; await polls until both indices have reported.
        LogEventManagerTest.await(() -> results.size() == 2);
        assertArrayEquals(red, Files.readAllBytes(new File((String) results.get(0)).toPath()));
        assertArrayEquals(blue, Files.readAllBytes(new File((String) results.get(1)).toPath()));
        String bluePath = (String) results.get(1);
        assertEquals(bluePath, loader.getImageCache(beans.get(1)));

        // Cached images are taken at once and nothing is downloaded again.
        results.clear();
        // Neither callback fires for cached beans, so results must still be empty after a 300 ms
        // wait.
        loader.download(beans, callback);
        assertEquals(2, loader.getImageCacheSet().size());
        Thread.sleep(300);
        assertTrue(results.isEmpty());

        // Given only the blue bean as still valid, the red image leaves the cache while blue's
        // path stays.
        loader.checkImageCacheValidity(beans.subList(1, 2));
        assertNull(loader.getImageCache(beans.get(0)));
        assertEquals(bluePath, loader.getImageCache(beans.get(1)));

        // An image suffix with no dot in the last path segment.
        results.clear();
        loader.download(new ImageDownloadBean(serve(server, "banners/redpng", red), "red"), callback);
        LogEventManagerTest.await(() -> results.size() == 1);
        assertArrayEquals(red, Files.readAllBytes(new File((String) results.get(0)).toPath()));
    }

    @Test
    public void aBodyCutOffMidwayFailsAndIsNotCached() throws Exception {
        // The header promises a chunk of 0x400 = 1024 bytes, but only 10 follow before the socket
        // closes, so the body ends early.
        String cut = answerEachRequest(new AtomicInteger(), 0,
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes(), "0123456789".getBytes());
        ImageDownloadBean bean = new ImageDownloadBean(cut, "cut");
        ImageCacheLoader loader = new ImageCacheLoader(RuntimeEnvironment.getApplication());
        loader.download(bean, callback);
        LogEventManagerTest.await(() -> results.size() == 1);
        // A failure delivers its error map, and the partial file is not kept as a cache entry.
        assertTrue(results.get(0) instanceof Map);
        assertNull(loader.getImageCache(bean));
    }

    @Test
    public void anImageTheServerLacksFailsWithItsErrorMap() throws Exception {
        new ImageCacheLoader(RuntimeEnvironment.getApplication())
                .download(new ImageDownloadBean(server.baseUrl() + "/banners/missing.png", "missing"), callback);
        LogEventManagerTest.await(() -> results.size() == 1);
        Map<?, ?> error = (Map<?, ?>) results.get(0);
        assertEquals(100020, error.get("domainCode"));
        // domainMessage joins the HTTP status and reason as code:404---msg:Not Found.
        assertEquals("code:404---msg:Not Found", error.get("domainMessage"));
    }

    /**
     * Stores bytes as an image object on the replacement server and answers its URL.
     */
    public static String serve(ReplacementServer server, String key, byte[] bytes) throws Exception {
        // Objects live under /images/ on the server; a PUT stores the bytes, and a GET to the same
        // URL then serves them back.
        String url = server.baseUrl() + "/images/" + key;
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Content-Type", "image/png");
        try (OutputStream out = put.getOutputStream()) {
            out.write(bytes);
        }
        // Anything but 200 means the object was not stored, so the test stops here.
        assertEquals(200, put.getResponseCode());
        return url;
    }

    /**
     * A 40x20 PNG of one colour.
     */
    public static byte[] png(int color) {
        // ARGB_8888 with quality 100; PNG is lossless, so the quality setting is ignored.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A server on loopback that counts each request and answers it, after the delay, with the
     * header and body given, then closes the connection.
     */
    public static String answerEachRequest(AtomicInteger hits, long delayMs, byte[] header, byte[] body) throws Exception {
        // Port 0 picks a free port; the listener is bound to loopback only, with a backlog of 5.
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            while (true) {
                // Try-with-resources closes each socket after the reply, which cuts a chunked body
                // short when fewer bytes follow than promised.
                try (Socket socket = listener.accept()) {
                    hits.incrementAndGet();
                    // One read takes what has arrived of the request, up to 4096 bytes, without
                    // parsing it.
                    socket.getInputStream().read(new byte[4096]);
                    Thread.sleep(delayMs);
                    socket.getOutputStream().write(header);
                    socket.getOutputStream().write(body);
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so the endless loop does not keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        // The server never reads the path; every request gets the same reply.
        return "http://127.0.0.1:" + listener.getLocalPort() + "/image.png";
    }
}
