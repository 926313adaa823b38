/*
 * Runs the app's screens under Robolectric and checks where each click and back press leads: the
 * skip screen's more-apps grid and interstitial, then the start and exit screens. Each test begins
 * with Fresh.app() and reads started intents through the application's shadow. start() builds an
 * activity through its lifecycle and drains the main looper so posted work has run. The last test
 * serves a PNG from a local HTTP server to watch an icon load and a tap open a store page.
 */
package com.fenvolin.deletephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.greedygame.core.adview.modals.UnitConfig;
import com.greedygame.core.uii.GreedyGameActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import unnamed.AdsManager;
import unnamed.Fresh;
import unnamed.MoreApp;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        Fresh.app();
        // getNextStartedActivity pops started intents oldest first and returns null once none are
        // left; the tests use that null to prove nothing else was started.
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup() runs create, start, post-create, resume and visible, so views are laid out
        // before the test reads them.
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Child indices count laid-out cells, so this reads only cells already on screen.
     */
    private static String name(RecyclerView grid, int cell) {
        return ((TextView) grid.getChildAt(cell).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void skipShowsSplashAppsThreeToARow() {
        RecyclerView grid = start(SkipActivity.class).recyclerView;
        String[] names = {"Photo Editor", "Gallery Lock", "Video Player", "Duplicate Finder"};
        // Exactly these four cells, in this order, must be on screen.
        assertEquals(names.length, grid.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], name(grid, i));
        }
        // Cells 0 and 2 share a top edge and cell 3 sits lower, so rows hold three cells: four
        // items make rows of three and one.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
        assertTrue(grid.getChildAt(3).getTop() > grid.getChildAt(2).getTop());
        // The shipped icon URLs can't be reached here: the placeholder stays.
        assertNull(((ImageView) grid.getChildAt(0).findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void skipShowsInterstitialAndOpensStartOnlyWhenItCloses() {
        SkipActivity skip = start(SkipActivity.class);
        // The skip click must start the ad activity, not the start screen.
        skip.skipLayout.performClick();
        Intent ad = app.getNextStartedActivity();
        assertEquals(GreedyGameActivity.class.getName(), ad.getComponent().getClassName());
        // The ad activity takes its settings from a bundle under "bundle"; the unit config under
        // unit_confid must carry the show primary ID as its c() value.
        Bundle bundle = ad.getBundleExtra("bundle");
        assertTrue(bundle.getBoolean("mode_interstitial"));
        assertEquals(AdsManager.showPrimaryId, ((UnitConfig) bundle.getParcelable("unit_confid")).c());
        // Nothing else was started and skip is still open, because the start screen waits for the
        // interstitial to close.
        assertNull(app.getNextStartedActivity());
        assertFalse(skip.isFinishing());

        // Building the ad activity from the captured intent and finishing it should report CLOSE.
        // Idling the looper then delivers that to AdsManager's observer, whose callback is
        // expected to open the start screen and finish skip.
        Robolectric.buildActivity(GreedyGameActivity.class, ad).setup().get().finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TD_Start_Activity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(skip.isFinishing());
    }

    @Test
    public void skipWithNoAdOpensStartAtOnce() {
        // Getting the instance first means the settings, if not yet read, are read now rather than
        // after the IDs are blanked, which would undo them.
        AdsManager.getInstance(RuntimeEnvironment.getApplication());
        AdsManager.loadPrimaryId = AdsManager.loadSecondaryId = "";
        AdsManager.showPrimaryId = AdsManager.showSecondaryId = "";
        // With every ID empty, the skip click is expected to open the start screen with no ad
        // activity in between.
        SkipActivity skip = start(SkipActivity.class);
        skip.skipLayout.performClick();
        assertEquals(TD_Start_Activity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(skip.isFinishing());
    }

    @Test
    public void backOnSkipFinishesAndOpensNothing() {
        SkipActivity skip = start(SkipActivity.class);
        // Back on skip finishes it without starting anything, unlike back on the start screen.
        skip.onBackPressed();
        assertTrue(skip.isFinishing());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void backOnStartOpensExit() {
        TD_Start_Activity startScreen = start(TD_Start_Activity.class);
        startScreen.onBackPressed();
        assertEquals(ExitActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(startScreen.isFinishing());
    }

    @Test
    public void exitShowsExitAppsAndYesLeaves() {
        ExitActivity exit = start(ExitActivity.class);
        RecyclerView grid = exit.recyclerView;
        // The exit grid shows three apps, led by Photo Recovery, and yes finishes the screen
        // without opening anything.
        assertEquals(3, grid.getChildCount());
        assertEquals("Photo Recovery", name(grid, 0));
        exit.yesView.performClick();
        assertTrue(exit.isFinishing());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void exitNoOpensStartAgain() {
        ExitActivity exit = start(ExitActivity.class);
        // No returns to the start screen and finishes exit, closing the loop from start to exit
        // and back.
        exit.noView.performClick();
        assertEquals(TD_Start_Activity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(exit.isFinishing());
    }

    @Test
    public void tileShowsIconFromThisMachineAndTapOpensStorePage() throws Exception {
        // A 4 by 4 RGB image, all black since nothing is drawn, encoded as PNG, is what the server
        // returns.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String icon = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
            // The getter returns the manager's own list, so this edit reaches the grid as long as
            // it happens before the skip screen is built.
            AdsManager.getInstance(RuntimeEnvironment.getApplication()).getSplashMoreApps()
                    .set(0, new MoreApp("1", icon, "Local", "com.example.local"));
            RecyclerView grid = start(SkipActivity.class).recyclerView;
            ImageView view = grid.getChildAt(0).findViewById(R.id.icon);
            // The icon downloads on its own thread, so the test sleeps, idles the main looper to
            // run the posted setImageBitmap, and gives up after five seconds, leaving the
            // assertion to fail.
            for (long end = System.currentTimeMillis() + 5000; view.getDrawable() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(view.getDrawable() instanceof BitmapDrawable);

            grid.getChildAt(0).performClick();
            Intent store = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The tap is expected to open a store details URL built from the entry's package name.
            assertEquals("https://play.google.com/store/apps/details?id=com.example.local", store.getDataString());
        } finally {
            // Stops the server even when an assertion fails, freeing its port.
            server.stop(0);
        }
    }
}
