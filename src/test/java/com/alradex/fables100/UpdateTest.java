/*
 * Checks the start-up notice and the update check against a local HTTP server that returns files
 * from stubs/update. Each update test starts the server and writes its address into the installed
 * package's metadata under the update URL key. It then clears Entry.scheduled and starts the game.
 * The server field ties serveStubs to stopServer, which runs after every test. Because the check
 * uses real network I/O, runUntil advances both looper time and wall-clock time before the
 * assertions.
 */
package com.alradex.fables100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.lorvolin.twau123.Entry;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {
    /**
     * Null in tests that never call serveStubs, hence the check in stopServer.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** The stand-in update server: serves the files in stubs/update on a free local port. */
    private String serveStubs() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/update relative to the working directory,
            // so /update.json reads stubs/update/update.json.
            byte[] body = Files.readAllBytes(
                    Paths.get("stubs/update", exchange.getRequestURI().getPath()));
            // Sending the exact length first gives a fixed-length response. Closing the body
            // stream in the try block ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json";
    }

    /** Points the manifest's update setting at the address and lets the check run. */
    private static PackageInfo pointUpdateAt(String address) {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // The shadow hands back the package manager's own PackageInfo, so the app reads this value
        // as its update address. metaData must already exist.
        installed.applicationInfo.metaData.putString("org.lorvolin.twau123.UPDATE_URL", address);
        // Entry.scheduled is static and outlives each test.
        Entry.scheduled = false;
        // Returned so a caller can change the installed version, as sameVersionShowsNoDialog does.
        return installed;
    }

    /** Runs the main looper, in real time too, until the condition holds or 10 s have passed. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 100 ms, about 10 s each of looper time and real time. On timeout
        // it returns quietly, and the caller's own assertions report the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives work off the main looper, such as the server's thread,
            // wall-clock time, which idleFor alone does not advance.
            Thread.sleep(100);
        }
    }

    @Test
    public void noticeShowsOnceWhenTheGameResumes() throws Exception {
        ActivityController<FablesActivityGoogle> game = startGame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("MODSITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertTrue(Entry.isReady());
        // Pausing and resuming must not bring the notice back, so the toast count stays at 1.
        game.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void newerVersionShowsOneDialogThatOpensItsUrl() throws Exception {
        pointUpdateAt(serveStubs());
        FablesActivityGoogle game = startGame().get();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // The offered version from the served file, 1.1 as the same-version test's log shows, must
        // appear in the message.
        assertTrue(message.getText().toString().contains("1.1"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://modsite.example/download", opened.getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two more seconds the total must still be one dialog, so no repeated check shows
        // another.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        // Matching the installed version to the offered 1.1 should make the check log and skip the
        // dialog.
        pointUpdateAt(serveStubs()).versionName = "1.1";
        startGame();
        runUntil(() -> logs("AV-TWAU123").contains("no update: installed 1.1, offered 1.1"));
        // Waiting past the log line catches a dialog that would show later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Asserted again because runUntil does not fail when time runs out.
        assertTrue(logs("AV-TWAU123").contains("no update: installed 1.1, offered 1.1"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedCheckIsLoggedAndTheGameRunsOn() throws Exception {
        String address = serveStubs();
        // Stopping at once keeps a well-formed address on a port that no longer answers, so the
        // request fails.
        server.stop(0);
        pointUpdateAt(address);
        FablesActivityGoogle game = startGame().get();
        runUntil(() -> logs("AV-TWAU123").contains("Update check failed: " + address));
        assertTrue(logs("AV-TWAU123").contains("Update check failed: " + address));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(game.isFinishing());
    }
}
