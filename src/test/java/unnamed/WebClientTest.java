/*
 * Runs the MIDlet in MicroEmulator's headless host against a local HttpServer whose replies the
 * test queues. Each request's path goes onto requests, and the handler waits for a body from
 * answers. start writes a JAD holding Home-URL and launches one MIDlet that all methods share in
 * name order. a loads the first page, c and d reload it, and e saves settings that f's failed load
 * leaves in place. key and sync wait for the event thread, and paint records draw calls through a
 * Painter subclass.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/**
 * Runs the MIDlet in-process under MicroEmulator's Headless host against a web server on 127.0.0.1
 * whose every answer the test gives. The methods run in name order on one running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebClientTest {
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private static HttpServer server;
    private static String base;
    private static MIDletAccess access;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            try {
                // If no answer is queued within 20 seconds, poll returns null and getBytes throws.
                // The exchange is then closed without a response, and the MIDlet's fetch fails.
                byte[] body = answers.poll(20, TimeUnit.SECONDS).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        File jad = File.createTempFile("webclient", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            // With nothing saved, Utils.prepareLoad falls back to this property, which is why the
            // first request expected is /home.txt.
            w.write("Home-URL: " + base + "/home.txt\n");
        }
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(),
                WebClient.class.getName()});
        // Relies on startApp having set WebClient.controller by the time Headless.main returns.
        // The MIDletAccess then drives startApp, destroyApp and input events directly.
        access = MIDletBridge.getMIDletAccess(WebClient.controller);
    }

    @Test
    public void a_startShowsLoadingScreenThenThePage() throws Exception {
        assertEquals("/home.txt", request());
        LoadingCanvas loading = WebClient.controller.loadingScreen;
        assertSame(loading, current());
        assertEquals(0, loading.mode);

        // Without a session, mode 0 ignores the Exit key.
        key(-7);
        assertEquals(0, loading.closeFlag);
        assertTrue(paint(loading).contains("Starting: Sending request"));

        // The handler has held this request open since start. The reply's two lines come out as
        // separate drawn strings because wrapText splits at '\n'.
        answers.add("Hello\nsecond line");
        awaitMainScreen();
        List<String> drawn = paint(WebClient.mainScreen);
        assertTrue(drawn.contains("Hello") && drawn.contains("second line"));
        // Elsewhere than the devices that detectDevice names, keys pass unchanged.
        assertEquals('g', WebClient.mainScreen.mapKeyCode('g'));
    }

    @Test
    public void b_progressScreenFollowsTheAddProgressRules() {
        LoadingCanvas progress = new LoadingCanvas(WebClient.controller, 2);
        // The expected fill is computed from a bar 40 pixels narrower than the screen. On a
        // 240-pixel screen the bar is 200 wide, and 50 percent less 3 gives 97.
        int barWidth = progress.getWidth() - 40;
        progress.addProgress(30);
        progress.addProgress(20);
        List<String> drawn = paint(progress);
        assertTrue(drawn.contains("50%"));
        assertTrue(drawn.contains("fill " + (barWidth * 50 / 100 - 3)));
        assertTrue(String.join("", drawn).contains("Downloading, please wait"));
        assertTrue(drawn.contains("image 120x50") || drawn.contains("image 120x20"));

        progress.addProgress(70); // from 60 a step is the new value when not lower
        assertTrue(paint(progress).contains("71%")); // and paint creeps on
        progress.addProgress(30);
        assertTrue(paint(progress).contains("72%"));
        progress.addProgress(100);
        assertTrue(paint(progress).contains("100%"));
        assertTrue(paint(progress).contains("100%"));
    }

    @Test
    public void c_exitInterruptsAReloadAndKeepsThePage() throws Exception {
        // Each round ends by loading "Hello\nsecond line" again, so the next round starts with a
        // session and a known page.
        for (int exit = 0; exit < 3; exit++) {
            // The 5 key reloads in mode 1 (Exit by key, then by a tap); a restart loads in mode 0.
            if (exit < 2)
                key(Canvas.KEY_NUM5);
            else
                access.startApp();
            assertEquals("/home.txt", request());
            LoadingCanvas loading = WebClient.controller.loadingScreen;
            assertSame(loading, current());
            assertEquals(exit < 2 ? 1 : 0, loading.mode);
            // A page loaded earlier leaves the Background state at 1, so each reload starts with a
            // session.
            assertTrue(loading.hasSession);
            if (exit == 1) {
                paint(loading);
                access.getDisplayAccess().pointerPressed(1, 1);
                sync();
                // A tap near the top-left corner must leave closeFlag at 0; only the bottom-right
                // tap below closes.
                assertEquals(0, loading.closeFlag);
                access.getDisplayAccess().pointerPressed(loading.getWidth() - 1,
                        loading.getHeight() - 1);
            } else {
                key(-7);
            }
            sync();
            assertEquals(-1, loading.closeFlag);
            assertTrue(paint(loading).contains("Interrupted"));
            if (exit == 2)
                awaitMainScreen(); // mode 0: Exit closes the connection that the load waits on
            answers.add("New page");
            awaitMainScreen();
            // The interrupted load keeps the earlier page text on screen while the Background
            // state drops to 0.
            assertTrue(paint(WebClient.mainScreen).contains("second line"));
            assertEquals(0, WebClient.mainScreen.getBackground().getState());
            key(Canvas.KEY_NUM5); // restores the session
            request();
            answers.add("Hello\nsecond line");
            awaitMainScreen();
        }
    }

    @Test
    public void d_lettersReachTheMainScreenAsDigitsOnMappedDevices() throws Exception {
        // After detectDevice with this platform string, letters map to digit codes. 'm' gives
        // KEY_NUM0, and the reload below shows 'g' gives KEY_NUM5, which AppCore.handleKeyPressed
        // treats as reload.
        KeyMapper.detectDevice("nokiae61/1.0");
        assertEquals(Canvas.KEY_NUM0, WebClient.mainScreen.mapKeyCode('m'));
        key('g');
        assertEquals("/home.txt", request());
        assertEquals(1, WebClient.controller.loadingScreen.mode);
        answers.add("Hello\nsecond line");
        awaitMainScreen();

        // The last detectDevice call stays in effect for the tests after this one.
        KeyMapper.detectDevice("sonyericssonp1i/r1");
        assertEquals(Canvas.KEY_STAR, WebClient.mainScreen.mapKeyCode(2));
        assertEquals(Canvas.KEY_POUND, WebClient.mainScreen.mapKeyCode(5));
    }

    @Test
    public void e_settingsSurviveARestart() throws Exception {
        // destroyApp saves settingsData through SettingsStore.save. Clearing the static value
        // before startApp means the /saved.txt request can only come from storage.
        AppCore.settingsData = base + "/saved.txt";
        access.destroyApp(true);
        AppCore.settingsData = null;
        access.startApp();
        assertEquals("/saved.txt", request());
        answers.add("Saved");
        awaitMainScreen();

        // Overwrites record 1 of the INT store with zero bytes; SettingsStore.load must then give
        // null.
        Storage.write("INT", new byte[0]);
        assertNull(SettingsStore.load());
    }

    @Test
    public void f_failedLoadRetriesThenShowsTheErrorAndReturns() throws Exception {
        // With the server stopped, every connection fails, so the Task uses up all its retries.
        server.stop(0);
        access.startApp();
        LoadingCanvas loading = WebClient.controller.loadingScreen;
        List<String> seen = new ArrayList<>();
        // The screen is painted every 50 ms and every text is collected, because each retry status
        // shows only for the one-second RETRY_DELAY.
        await(() -> {
            seen.addAll(paint(loading));
            return seen.contains("Resuming: Failed");
        });
        // One retry text for each attempt after the first, four in all, matching RETRIES.
        for (int attempt = 1; attempt <= 4; attempt++)
            assertTrue(seen.contains("Resuming: Retrying[ " + attempt + " ]"));
        awaitMainScreen();
        // The failed load leaves the page loaded in e on the main screen.
        assertTrue(paint(WebClient.mainScreen).contains("Saved"));
    }

    private static Displayable current() {
        return WebClient.controller.display.getCurrent();
    }

    private static String request() throws InterruptedException {
        // Gives null after 10 seconds with no request, which then fails the caller's assertEquals.
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /** Presses a key and waits until the event thread has handled it. */
    private static void key(int keyCode) throws InterruptedException {
        access.getDisplayAccess().keyPressed(keyCode);
        sync();
    }

    private static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the latch on the event thread in order with queued events, so once it
        // opens, earlier key and pointer events have been handled.
        WebClient.controller.display.callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static void awaitMainScreen() {
        // LoadingCanvas.run clears loadingScreen as its last step.
        await(() -> current() == WebClient.mainScreen && WebClient.controller.loadingScreen == null);
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 50 ms and fails with "timed out" after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Paints a screen and returns its texts, fill widths and image sizes, in drawing order. */
    private static List<String> paint(BaseScreen screen) {
        List<String> drawn = new ArrayList<>();
        // Draws into a mutable image of the screen's size so calls left alone, such as setColor
        // and setFont, still have a real Graphics. The overridden calls are recorded instead of
        // drawn: fills as "fill w" and images as "image WxH".
        screen.paint(new Painter(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics()) {
            public void fillRect(int x, int y, int w, int h) {
                drawn.add("fill " + w);
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                drawn.add("image " + img.getWidth() + "x" + img.getHeight());
            }

            public void drawString(String str, int x, int y, int anchor) {
                drawn.add(str);
            }

            public void drawChars(char[] data, int offset, int length, int x, int y) {
                drawn.add(new String(data, offset, length));
            }

            public void drawAlignedString(String str, int x, int y, int w, int h, int ha, int va) {
                drawn.add(str);
            }
        });
        return drawn;
    }
}
