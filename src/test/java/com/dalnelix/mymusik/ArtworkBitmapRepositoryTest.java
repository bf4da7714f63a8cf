/*
 * Tests ArtworkBitmapRepository against a local HTTP server that counts cover downloads. A first
 * request downloads and decodes the image, and a repeat of the same URL is answered from the
 * cache. Blank or failing URLs give null, and the playback notification ends up with the
 * downloaded cover as its large icon. Results arrive through callbacks, so a helper waits on a
 * queue for them.
 */
package com.dalnelix.mymusik;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtworkBitmapRepositoryTest {
    private HttpServer server;
    private String coverUrl;
    /**
     * Counts only requests for /cover.png, so the cache test can prove that the second request
     * made no download.
     */
    private final AtomicInteger coverDownloads = new AtomicInteger();

    /** Serves a 3 x 5 PNG at /cover.png and 404 elsewhere, on 127.0.0.1. */
    @Before
    public void serveCover() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean cover = exchange.getRequestURI().getPath().equals("/cover.png");
            if (cover) {
                coverDownloads.incrementAndGet();
            }
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(cover ? 200 : 404, cover ? png.size() : -1);
            if (cover) {
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        coverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
    }

    @After
    public void stopServer() {
        // The notification test initializes the bridge, so it is released after every test to
        // leave no session behind for the next one.
        QtMediaSessionBridge.release();
        server.stop(0);
    }

    private static Bitmap request(String url) throws InterruptedException {
        // The callback may run on another thread. The bitmap is wrapped in a one-element array
        // because a blocking queue rejects null, and null is a valid answer.
        BlockingQueue<Bitmap[]> result = new ArrayBlockingQueue<>(1);
        ArtworkBitmapRepository.requestBitmap(url, bitmap -> result.add(new Bitmap[] {bitmap}));
        // Waits up to 10 seconds; if the callback never comes, poll returns null and the [0]
        // access fails the test.
        return result.poll(10, TimeUnit.SECONDS)[0];
    }

    @Test
    public void coverIsDownloadedDecodedAndThenServedFromTheCache() throws Exception {
        Bitmap cover = request(coverUrl);
        assertEquals(3, cover.getWidth());
        assertEquals(5, cover.getHeight());

        Bitmap[] cached = new Bitmap[1];
        // The same URL with spaces around it must call back before requestBitmap returns, with the
        // very same Bitmap object and no second download.
        ArtworkBitmapRepository.requestBitmap(" " + coverUrl + " ", bitmap -> cached[0] = bitmap);
        assertSame(cover, cached[0]);
        assertEquals(1, coverDownloads.get());
    }

    @Test
    public void blankUrlAndMissingImageGiveNull() throws Exception {
        // The sentinel tells a callback that never ran apart from one that passed null, and the
        // second slot records which thread ran it.
        Object[] blank = {"unanswered", null};
        ArtworkBitmapRepository.requestBitmap("  ", bitmap -> {
            blank[0] = bitmap;
            blank[1] = Thread.currentThread();
        });
        // A blank URL is answered at once on the calling thread.
        assertSame(Thread.currentThread(), blank[1]);
        assertNull(blank[0]);
        // The server answers 404 for this path, which must also give null.
        assertNull(request(coverUrl.replace("cover", "missing")));
    }

    @Test
    public void notificationShowsTheDownloadedCover() throws Exception {
        AndroidPlaybackHost host = new AndroidPlaybackHost();
        QtMediaSessionBridge.initialize(host.application, 3L);
        QtMediaSessionBridge.updateMetadata("Song", "Artist", "Album", 60000L);
        // The query leaves the path as /cover.png, so the server still serves the cover, but it
        // makes this URL differ from plain coverUrl.
        QtMediaSessionBridge.updateArtworkUrl(coverUrl + "?for=service");
        host.runStartedServices();

        // The single download worker answers this request after the service's own download.
        request(coverUrl.replace("cover", "after-service"));
        // Lets work posted to the main looper after the download run before the notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap largeIcon = host.notification().getLargeIcon().getBitmap();
        assertEquals(3, largeIcon.getWidth());
        assertEquals(5, largeIcon.getHeight());
    }
}
