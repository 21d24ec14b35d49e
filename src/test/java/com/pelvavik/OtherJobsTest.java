/*
 * Covers the bridge's remaining jobs: HTTP posts, sound playback, ImageViewEx's measuring and
 * Random. The post test runs a local HTTP server and waits on a queue and on the log, because
 * MakeHttpPost does its work on a background thread. The sound test first tells Robolectric's
 * media player about the asset, keyed by where the asset starts in the apk.
 */
package com.pelvavik;

import static com.pelvavik.AppLauncher.start;
import static com.pelvavik.StartTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View.MeasureSpec;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    @Test
    public void httpPostSendsTheContentAndAnUnreachableUrlIsLogged() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port. The handler records method and body in one
        // string, so a single assertion checks both.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/score", exchange -> {
            received.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A content length of 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        MainActivity activity = start(null);
        JsObject host = bridge(activity);
        try {
            host.MakeHttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/score", "points=7");
            // The post runs on a background thread, so the request is awaited on the queue for up
            // to ten seconds rather than expected right after idling.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("POST points=7", received.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Opening a ServerSocket on port 0 and closing it again gives a port that most likely has
        // no listener, so a post there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        host.MakeHttpPost("http://127.0.0.1:" + closedPort + "/score", "points=8");
        shadowOf(Looper.getMainLooper()).idle();
        // Polls every 50 ms, for up to ten seconds, for MakeHttpPostTask's error line, which names
        // the url and therefore the port.
        long deadline = System.currentTimeMillis() + 10000;
        while (!loggedFailure(closedPort) && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        assertTrue(loggedFailure(closedPort));
        // Idling again lets onPostExecute run with a null reply, and the activity must still not
        // be finishing afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    private static boolean loggedFailure(int port) {
        // Looks for an ERROR entry under HTTP whose message contains ":port/", the way the url
        // appears in MakeHttpPostTask's message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HTTP"))
            if (item.type == android.util.Log.ERROR && item.msg.contains(":" + port + "/"))
                return true;
        return false;
    }

    @Test
    public void soundPlaysAnAssetWithOnePlayerAndSkipsAMissingOne() throws Exception {
        MainActivity activity = start(null);
        // Robolectric's player plays only what it is told of: the asset, known by its place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor beep = activity.getAssets().openFd("sounds/beep.ogg");
        // MediaInfo(100, 0) tells the shadow this source lasts 100 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + beep.getStartOffset()),
                new ShadowMediaPlayer.MediaInfo(100, 0));

        JsObject host = bridge(activity);
        host.playSound("file:///android_asset/sounds/beep.ogg");
        MediaPlayer player = host.player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        player.stop();
        // A backslash path names the same asset. The bridge must reuse its one player and start it
        // again after the stop.
        host.playSound("sounds\\beep.ogg");
        assertSame(player, host.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // A fresh activity and bridge, so player starts out null. A missing asset must leave it
        // null rather than throw.
        JsObject other = bridge(start(null));
        other.playSound("sounds/missing.ogg");
        assertNull(other.player);
    }

    @Test
    public void imageViewExScalesToTheFullWidthKeepingTheAspectRatio() {
        MainActivity activity = start(null);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200x100 drawable, with an aspect ratio of 2:1.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        int width = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.AT_MOST);
        int height = MeasureSpec.makeMeasureSpec(777, MeasureSpec.AT_MOST);

        ImageViewEx view = new ImageViewEx(activity);
        view.setImageDrawable(drawable);
        view.measure(width, height);
        // Without scaleImage the intrinsic 200x100 is kept, since it fits inside both limits.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // With scaleImage the width fills the 1080 limit and the height keeps the ratio: 1080 *
        // 100 / 200 = 540, which is within the 777 limit.
        view.scaleImage = true;
        view.measure(width, height);
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(540, view.getMeasuredHeight());

        // With no drawable there is no ratio to keep, and the height is expected to take the full
        // 777 limit.
        ImageViewEx empty = new ImageViewEx(activity);
        empty.scaleImage = true;
        empty.measure(width, height);
        assertEquals(777, empty.getMeasuredHeight());
    }

    @Test
    public void randomGivesNonNegativeChangingInts() {
        Set<Integer> seen = new HashSet<Integer>();
        // Five draws must all be non-negative and must not all be the same value.
        for (int i = 0; i < 5; i++) {
            int value = Random.nextInt();
            assertTrue(value >= 0);
            seen.add(value);
        }
        assertTrue(seen.size() > 1);
    }
}
