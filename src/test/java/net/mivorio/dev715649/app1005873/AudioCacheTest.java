/*
 * Tests FileDownloader and AudioCacheService under Robolectric against a local HttpServer with
 * three paths: a 3 MB audio body, a short HTML page, and a slow audio body that pauses after 1 MB
 * until the test releases it. The receiver collects every downloader and cache broadcast into
 * `broadcasts`, and tests poll that list through await, which idles the main looper where those
 * broadcasts are delivered. Services the cache starts wait in the application's started-service
 * queue, and runStartedServices runs them one at a time, each until it stops itself. Reload tests
 * destroy the service, run what it left queued, call registerCache with null, then select the same
 * file in a new instance.
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * FileDownloader and AudioCacheService with its loader, saver and downloader, run as the framework
 * would run them against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix put in front of every action and extra name, so the strings built here match
     * the app's full names.
     */
    private static final String P = "net.mivorio.dev715649.app1005873.";
    /** 3 MB, so the downloader's 2 MB progress interval is passed once. */
    private static final byte[] BODY = new byte[3 * 1024 * 1024];

    static {
        // Fills BODY with a repeating pattern instead of zeros, so a file of the right length but
        // wrong content fails assertArrayEquals.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i % 251);
        }
    }

    /**
     * Context for building intents, finding the files directory and getting the
     * LocalBroadcastManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only when the main looper is idled, because LocalBroadcastManager delivers on that
     * looper; received() reads it in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down by the server thread once the first MB of /slow.mp3 is flushed; the cancel test
     * waits on it so its CANCEL reaches a download already under way.
     */
    private final CountDownLatch slowServed = new CountDownLatch(1);
    /**
     * Counted down by the test after the cancel, so the handler can finish; if nobody counts it
     * down, the handler gives up waiting after 20 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Volatile because a server pool thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system pick a free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives every exchange its own thread, so the /slow.mp3 handler blocked on
        // slowRelease cannot hold back the /track.mp3 request in the cancel test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed Content-Length of BODY.length is what the first test expects back as
            // TOTAL_BYTES.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Length 4 is the byte count of "<p/>"; the text/html type is on the refused list that
            // download() sends.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        // Sends 1 MB, waits for the test to cancel, then sends the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 1024 * 1024);
                // The flush pushes the first MB to the downloader before the handler blocks, so
                // the download is really running when slowServed opens.
                out.flush();
                slowServed.countDown();
                // The return value is ignored: on a timeout the handler still tries to write the
                // rest.
                slowRelease.await(20, TimeUnit.SECONDS);
                // If the downloader already closed the connection after the cancel, this write
                // throws an IOException, which the catch below swallows.
                out.write(BODY, 1024 * 1024, BODY.length - 1024 * 1024);
            } catch (IOException | InterruptedException e) {
                // The downloader hung up after the cancel.
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.DOWNLOADED"}) {
            // Each action gets the package prefix, matching the full action strings that
            // received() compares against.
            filter.addAction(P + action);
        }
        // Adds the DEFAULT category so intents that carry it still match; intents with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregisters and stops the server at once (delay 0), so no receiver or listening port
        // carries over into the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a start intent for FileDownloader with the source URL, the destination, an Accept
     * value and a refused MIME list holding only text/html. The destination may be a directory, as
     * in the first test, where the file name then comes from the URL.
     */
    private Intent download(String path, File to) {
        return new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url(path))
                .putExtra(P + "extra.TO_PATH", to.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /**
     * Returns the broadcasts with the given unprefixed action, in the order they arrived; the list
     * is empty if none came.
     */
    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    /** Runs the main looper (where local broadcasts are delivered) until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles the looper before each check, so broadcasts posted by worker threads since the
            // last pass are delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once the deadline has passed without done holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Runs every service the app has started, each to its end, until none is left. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes the intent it returns, so services started while one is
        // running are picked up by later passes; the loop ends only when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // Each service must call stopSelf; one that never does makes await fail after 20
            // seconds.
            await(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    @Test
    public void downloadReportsProgressAndRefusesAnUnacceptableMimeType() throws Exception {
        File dir = app.getFilesDir();
        // The first request saves /track.mp3 into the files directory itself, with no file name
        // given.
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, download("/track.mp3", dir)).create().startCommand(0, 1);
        // The second request goes to the same instance under startId 2. The test waits only for
        // its ERROR and expects the first download's broadcasts to have arrived by then.
        controller.get().onStartCommand(download("/page.html", new File(dir, "page.mp3")), 0, 2);
        await(() -> received("FileDownloader.broadcast.ERROR").size() == 1);
        controller.destroy();

        assertEquals("audio/*", acceptHeader);
        Intent progress = received("FileDownloader.broadcast.PROGRESS").get(0);
        assertEquals(BODY.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // With 3 MB served and a 2 MB interval, the first PROGRESS comes only after at least 2 MB
        // have been read.
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        Intent downloaded = received("FileDownloader.broadcast.DOWNLOADED").get(0);
        assertEquals(url("/track.mp3"), downloaded.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The destination was a directory, so the saved name is the URL's last path segment: dir
        // plus "track.mp3".
        assertEquals(new File(dir, "track.mp3"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        assertTrue(received("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // The refused page leaves no file behind, and it does not count as a second DOWNLOADED.
        assertFalse(new File(dir, "page.mp3").exists());
        assertEquals(1, received("FileDownloader.broadcast.DOWNLOADED").size());
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        File dir = app.getFilesDir();
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, download("/slow.mp3", dir)).create().startCommand(0, 1);
        // Waits until the server has flushed the first MB, so the cancel interrupts a download in
        // progress and does not come before it.
        await(() -> slowServed.getCount() == 0);
        // The CANCEL names the download by its FROM_URI alone.
        controller.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/slow.mp3")), 0, 2);
        // Releases the handler so it does not sit out its 20-second wait after the downloader has
        // gone.
        slowRelease.countDown();
        // A third request for a different URL on the same instance must still complete, which
        // shows the cancel touched only /slow.mp3.
        controller.get().onStartCommand(download("/track.mp3", dir), 0, 3);
        await(() -> received("FileDownloader.broadcast.DOWNLOADED").size() == 1);
        controller.destroy();

        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(0, received("FileDownloader.broadcast.ERROR").size());
        // The partial /slow.mp3 file is removed, and the cancel produces no ERROR.
        assertFalse(new File(dir, "slow.mp3").exists());
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "track.mp3").toPath()));
    }

    @Test
    public void cacheDownloadsSavesReloadsAndDeletes() throws Exception {
        // Created but not started; selectFile below queues the services that prepare the cache,
        // and runStartedServices runs them.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        cache.selectFile("t1.dat");
        runStartedServices();
        // The query string makes the key unique to this test, while the server still answers it
        // from the /track.mp3 context.
        String key = url("/track.mp3?t1");
        assertTrue(cache.requestDownload(key, false, false, null));
        // Runs the downloader that requestDownload queued, along with anything it starts in turn.
        runStartedServices();

        CacheItem item = cache.getItem(key);
        assertTrue(item.pinned);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        // The downloaded file lies under the cache path, and its bytes match BODY exactly.
        assertTrue(item.path.startsWith(cache.getCachePath() + "/"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(item.path).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A second request finds the file in the cache and leaves the service out of the foreground.
        assertTrue(cache.requestDownload(key, false, false, null));
        await(() -> received("AudioCache.broadcast.ALREADY_IN_CACHE").size() == 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Destroys the first instance, then runs whatever it left queued before a new instance is
        // built.
        controller.destroy();
        runStartedServices();

        // A new service instance reads the saved file back.
        AudioCacheService.registerCache("t1.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.selectFile("t1.dat");
        runStartedServices();
        assertEquals(1, received("AudioCache.broadcast.LOADED").size());
        assertTrue(cache.isCached(key));
        assertEquals(item.path, cache.getFilePath(key));

        // deleteCache returns true, then sends DELETED; afterwards the file is gone and the key is
        // no longer cached.
        assertTrue(cache.deleteCache(key));
        await(() -> received("AudioCache.broadcast.DELETED").size() == 1);
        assertFalse(new File(item.path).exists());
        assertFalse(cache.isCached(key));
        controller.destroy();
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedLater() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        cache.selectFile("t5.dat");
        runStartedServices();
        // Sends SAVE_CACHE directly to the live instance; the saver it starts is the next entry in
        // the queue.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // The saver writes the file; its SAVED reaches the service only after the next change.
        ServiceController<? extends Service> saver = Robolectric.buildService(AudioCacheSaver.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls with sleep and does not idle the looper, so the saver's broadcast stays queued on
        // the main looper until the change below has been made.
        do {
            Thread.sleep(2);
        } while (!shadowOf(saver.get()).isStoppedBySelf());
        // This change is made while the save's completion is still undelivered; the idle that
        // follows then delivers it.
        cache.setState("late-key", CacheItem.State.READY);
        shadowOf(Looper.getMainLooper()).idle();
        saver.destroy();
        controller.destroy();
        // Runs what the service queued after that delivery and its destroy; the reload below
        // expects late-key to have reached t5.dat.
        runStartedServices();

        AudioCacheService.registerCache("t5.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.selectFile("t5.dat");
        runStartedServices();
        assertTrue(cache.isDownloaded("late-key"));
        controller.destroy();
    }

    @Test
    public void mergeAndDeleteTakesInAnOldCacheFile() throws Exception {
        // Builds an old cache map in memory with one DOWNLOADED entry whose cached value is 40,
        // then writes it to old.dat with the saver.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setItemState("old-key", 40, CacheItem.State.DOWNLOADED);
        AudioCacheService.registerCache("old.dat", old);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "old.dat"));
        runStartedServices();
        // Registers null for old.dat so the merge has to read the entry from the file and cannot
        // reuse the map.
        AudioCacheService.registerCache("old.dat", null);

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        cache.selectFile("t2.dat");
        runStartedServices();
        // new-key is set before the merge and must survive it alongside old-key.
        cache.setState("new-key", CacheItem.State.READY);
        cache.mergeAndDelete("old.dat");
        runStartedServices();

        // The cached value 40 written into old.dat comes through the merge unchanged.
        assertEquals(40, cache.getItem("old-key").cached);
        assertTrue(cache.isCached("old-key"));
        assertTrue(cache.isDownloaded("new-key"));
        // Awaited, because old.dat may be deleted by a service that finishes after the assertions
        // above.
        await(() -> !app.getFileStreamPath("old.dat").exists());
        controller.destroy();
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedInThatFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        cache.selectFile("t3.dat");
        runStartedServices();
        String key = url("/track.mp3?t3");
        // The download is only queued here; it runs in runStartedServices after the switch to
        // t4.dat.
        assertTrue(cache.requestDownload(key, false, false, null));
        // The download finishes after the switch, so AudioCacheUpdater records it in t3.dat.
        cache.selectFile("t4.dat");
        runStartedServices();
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
        // The DOWNLOADED broadcast arrived, yet the key is not downloaded in t4.dat, which is the
        // file now selected.
        assertFalse(cache.isDownloaded(key));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Registers null for t3.dat, then reselects it so the entry is read back from the file,
        // with a path to the full body.
        AudioCacheService.registerCache("t3.dat", null);
        cache.selectFile("t3.dat");
        runStartedServices();
        assertTrue(cache.isCached(key));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(key)).toPath()));
        controller.destroy();
    }
}
