/*
 * Drives the app's local HTTP port 54321 through raw sockets to check what each server answers.
 * AppServer serves the code handed over by goToApp and answers /token. NanoServer answers CORS
 * preflights and gives 500 for what it cannot serve yet. /token is refused to other origins and
 * must not be reachable on other network interfaces. Two tests drive BackgroundSoundService's
 * silent playback through Robolectric's ShadowMediaPlayer and the shadow main looper. The @After
 * method stops AppServer after each test, and tests that build an AppServer through a
 * ServiceController also destroy it themselves.
 */
package com.pridato.home.server;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.constants.Constants;
import com.pridato.home.util.PreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LocalServersTest extends AppTestCase {

    /** The origin of the app's own page (Constants.MAIN_URL), the caller of /token. */
    private static final String PAGE = Constants.MAIN_DOMAIN_NAME;

    /**
     * Runs after every test, so a server started by one test does not keep the port bound into the
     * next.
     */
    @After
    public void stopAppServer() {
        AppServer.stop(RuntimeEnvironment.getApplication());
    }

    /** Sends a raw HTTP request to the app's port and returns the whole response. */
    private static String http(String request) throws IOException {
        // Connects on loopback only. The port must match the one the servers bind, or every
        // request here fails with ConnectException.
        try (Socket socket = new Socket("127.0.0.1", 54321)) {
            // The 10 s read timeout turns a server that never closes the connection into a
            // SocketTimeoutException instead of a test that hangs.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            // The request line and any extra headers come in request; Host and Connection: close
            // are appended, and the blank line ends the header block. Connection: close is what
            // lets readAllBytes return, since it reads until the server closes the socket.
            out.write((request + "\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void goToAppServesTheCodeWhileTokenStillAnswers() throws IOException {
        String pkg = "com.example.smartlife";
        ComponentName main = install(pkg, 1);
        startApp();

        // goToApp gets the JSON the page passes; the test expects it to launch the installed
        // package's main activity and to start AppServer with the code c-42.
        android.goToApp("{\"name\":\"智能生活\",\"package\":\"" + pkg + "\",\"code\":\"c-42\"}");
        // install(pkg, 1) returned the package's launchable component, and the next started
        // activity must be that component.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        // created as Android would; destroyed at the end, so its thread does not outlive the test
        ServiceController<AppServer> server = Robolectric.buildService(AppServer.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        // The raw response ends with the body, so endsWith checks the JSON holding the code from
        // goToApp.
        String code = http("GET /code HTTP/1.1");
        assertTrue(code, code.startsWith("HTTP/1.1 200") && code.endsWith("{\"code\":\"c-42\"}"));
        // /token answers only a request whose Origin is the app's page; the expected token is the
        // one startApp stored under userToken.
        String token = http("GET /token HTTP/1.1\r\nOrigin: " + PAGE);
        assertTrue(token, token.endsWith("{\"token\":\"" + PreferencesUtil.load("userToken") + "\"}"));
        server.destroy();
    }

    @Test
    public void nanoServerAnswersPreflightAndRefusesOtherPaths() throws IOException {
        // launch(launcherIntent()) opens the app without logging in, unlike startApp, so no token
        // is stored and AppServer is not running.
        launch(launcherIntent());

        // A preflight as a browser sends it for a GET carrying the x-token header; the answer must
        // echo the page's origin and allow that header.
        String preflight = http("OPTIONS /token HTTP/1.1\r\nOrigin: " + PAGE
                + "\r\nAccess-Control-Request-Method: GET\r\nAccess-Control-Request-Headers: x-token");
        assertTrue(preflight, preflight.startsWith("HTTP/1.1 200"));
        assertTrue(preflight, preflight.contains("Access-Control-Allow-Origin: " + PAGE));
        assertTrue(preflight, preflight.contains("Access-Control-Allow-Methods: POST,GET,OPTIONS"));
        assertTrue(preflight, preflight.contains("Access-Control-Allow-Headers: x-token"));

        assertTrue(http("GET /code HTTP/1.1").startsWith("HTTP/1.1 500")); // AppServer not running
        assertTrue(http("GET /token HTTP/1.1\r\nOrigin: " + PAGE).startsWith("HTTP/1.1 500")); // no user logged in yet
    }

    @Test
    public void tokenGoesOnlyToTheAppsPageOnThisPhone() throws IOException {
        startApp();
        String page = http("GET /token HTTP/1.1\r\nOrigin: " + PAGE);
        assertTrue(page, page.contains("Access-Control-Allow-Origin: " + PAGE)
                && page.endsWith("{\"token\":\"" + PreferencesUtil.load("userToken") + "\"}"));

        // A preflight from any other origin gets no Access-Control-Allow-Origin, so a browser
        // would block the real request; a direct GET from that origin, or one with no Origin at
        // all, gets 403.
        String preflight = http("OPTIONS /token HTTP/1.1\r\nOrigin: http://other.example"
                + "\r\nAccess-Control-Request-Method: GET\r\nAccess-Control-Request-Headers: x-token");
        assertFalse(preflight, preflight.contains("Access-Control-Allow-Origin"));
        assertTrue(http("GET /token HTTP/1.1\r\nOrigin: http://other.example").startsWith("HTTP/1.1 403"));
        assertTrue(http("GET /token HTTP/1.1").startsWith("HTTP/1.1 403"));

        // Tries every non-loopback IPv4 address of this machine; each connect must be refused,
        // which holds only if the server listens on loopback alone. IPv6 addresses are not
        // checked.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    try (Socket socket = new Socket(address, 54321)) {
                        fail("the port answers on " + address);
                    } catch (ConnectException expected) {
                    }
                }
            }
        }
    }

    @Test
    public void aSecondStartCommandDoesNotHoldTheMainThread() throws IOException {
        // AppServer.start only asks for the service; buildService with the next started-service
        // intent is what creates it and runs its first start command.
        AppServer.start(RuntimeEnvironment.getApplication(), "c-43");
        ServiceController<AppServer> server = Robolectric.buildService(AppServer.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // A second start command while the server is already listening must return within 2 s, so
        // it may not wait on the server's thread.
        long start = System.nanoTime();
        server.startCommand(0, 2);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
        String code = http("GET /code HTTP/1.1"); // no NanoServer here: AppServer answers itself
        assertTrue(code, code.startsWith("HTTP/1.1 200") && code.endsWith("{\"code\":\"c-43\"}"));
        server.destroy();
    }

    @Test
    public void silentPlaybackLoopsWhileInTheBackgroundAndStopsOnResume() {
        // Records every MediaPlayer the app creates, so the last element is always the newest
        // player.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Uri slient = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.slient);
        // Registers the silent raw resource as 1000 ms long with no preparation delay, so the
        // shadow player can play it and completes after 1 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), slient),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch(launcherIntent());

        // Pausing and stopping the activity puts the app in the background, which must start the
        // silent playback.
        controller.pause().stop();
        idle();
        MediaPlayer first = players.get(players.size() - 1);
        assertTrue(first.isPlaying());

        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS); // ends after 1 s, starts again 200 ms later
        MediaPlayer again = players.get(players.size() - 1);
        // Each round of the loop uses a new player and releases the old one (state END) instead of
        // replaying the same one.
        assertNotSame(first, again);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(again.isPlaying());

        // Back in the foreground, the newest player must be released.
        controller.restart().resume();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void soundServiceStartedTwiceThenDestroyedLeavesNothingBehind() {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Uri slient = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.slient);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), slient),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Two start commands on one service instance; the later checks show that one broadcast
        // still gives one player, not one per command.
        ServiceController<BackgroundSoundService> service = Robolectric.buildService(BackgroundSoundService.class)
                .create().startCommand(0, 1).startCommand(0, 2);

        broadcasts.sendBroadcast(new Intent(BackgroundSoundService.START_PLAY_ACTION));
        idle();
        assertEquals(1, players.size());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // ended; it would start again 200 ms later
        // Destroying the service inside the 200 ms gap must cancel the pending restart: after 300
        // ms more and another broadcast, there is still only one player.
        service.destroy();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        broadcasts.sendBroadcast(new Intent(BackgroundSoundService.START_PLAY_ACTION));
        idle();
        assertEquals(1, players.size());
        // The service also runs the local server, so after destroy the port must refuse
        // connections.
        try (Socket socket = new Socket("127.0.0.1", 54321)) {
            fail("the local server outlived its service");
        } catch (IOException expected) {
        }
    }
}
