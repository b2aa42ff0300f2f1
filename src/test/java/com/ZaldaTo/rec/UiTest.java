/*
 * Tests the recording toolbar, the plug-in screens and SDK release through RecPlayUI, its plug-in
 * UIController and the host activities. Each test first clears RecPlayUI's static plug-in context.
 * start() runs startSdk and then awaitStartupTasks, so background startup work is done before a
 * test checks anything. The toolbar appears only on a flagged activity and only when the server's
 * float flag, 1 by default, allows it. An activity is flagged through the manifest, a preference
 * or setU3dActivity. Later tests check ShareConfig templates and that a release, by the host or by
 * destroying the last activity, stops services, the database and the receiver until the next
 * initialize.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ZaldaTo.rec.db.VideoDbHelper;
import com.ZaldaTo.rec.host.GameActivity;
import com.ZaldaTo.rec.host.MenuActivity;
import com.ZaldaTo.rec.test.ConnectionChangeReceiver;
import com.ZaldaTo.rec.ui.RecPlayUI;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.ZaldaTo.ui.engine.UIController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UiTest extends HostTest {
    /**
     * RecPlayUI keeps its plug-in context in a static for the life of the process, wrapping the
     * context of that time; here each test is a new process with a new app.
     */
    @Before
    public void newProcess() throws Exception {
        // Clearing the static makes RecPlayUI build a new plug-in context around this test's app.
        Field f = RecPlayUI.class.getDeclaredField("lyContext");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static UIController plugin() {
        // Passes null. The tests only read fields of the instance it returns.
        return UIController.getInstance(null);
    }

    /** startSdk, then lets initialize's background work reach the SDK, as a host releasing later would. */
    private void start() throws Exception {
        startSdk();
        awaitStartupTasks();
    }

    private <T extends Activity> ActivityController<T> show(Class<T> cls) {
        // Runs the activity up to resumed, the point where a flagged screen gets its toolbar.
        return Robolectric.buildActivity(cls).create().start().resume();
    }

    /** Waits until the float-flag request has been answered and its result handled. */
    private void flagAnswered() throws Exception {
        // The flag is fetched in the background. After the server logs the path, the 300 ms sleep
        // lets the reply come back, and idleMainLooper then runs the main-thread tasks waiting at
        // that moment.
        waitFor("float flag request", () -> server.paths.contains("/app/float_view_flag"));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void toolbarFollowsTheFlaggedActivity() throws Exception {
        start();
        ActivityController<GameActivity> game = show(GameActivity.class);
        // The toolbar appears only after the flag reply, so the test waits for it.
        waitFor("toolbar shown", () -> plugin().toolbarShown);

        // Pausing hides the toolbar and resuming shows it again.
        game.pause();
        assertFalse(plugin().toolbarShown);
        game.resume();
        assertTrue(plugin().toolbarShown);

        game.pause();
        // Switched off while paused, so the next resume keeps the toolbar hidden.
        RecPlay.showRecordToolbar(app, false);
        game.resume();
        assertFalse(plugin().toolbarShown);
    }

    @Test
    public void flagZeroNeverShowsTheToolbar() throws Exception {
        // Set before start, so the flag reply carries result_data 0.
        server.floatFlag = 0;
        start();
        ActivityController<GameActivity> game = show(GameActivity.class);
        flagAnswered();
        // Even a full pause and resume after the reply does not show the toolbar.
        game.pause().resume();
        assertFalse(plugin().toolbarShown);
    }

    @Test
    public void unflaggedActivityGetsNoToolbar() throws Exception {
        start();
        ActivityController<GameActivity> game = show(GameActivity.class);
        waitFor("toolbar shown", () -> plugin().toolbarShown);

        game.pause();
        // MenuActivity has no flag, so the toolbar hides and stays hidden through the menu's own
        // pause and resume.
        ActivityController<MenuActivity> menu = show(MenuActivity.class);
        assertFalse(plugin().toolbarShown);
        menu.pause().resume();
        assertFalse(plugin().toolbarShown);
    }

    @Test
    public void preferenceOrSetU3dActivityFlagsAnActivity() throws Exception {
        // The host's game screen loses its manifest flag; the menu is flagged by preference.
        for (ActivityInfo ai : shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).activities) {
            // Empties the metadata of every manifest activity, which removes GameActivity's
            // RECPLAY_UI flag.
            ai.metaData = new Bundle();
        }
        // The preference key is the activity's class name followed by ".RECPLAY_UI". Its value
        // true flags MenuActivity.
        PreferencesUtils.putBoolean(app, MenuActivity.class.getName() + ".RECPLAY_UI", true);
        start();
        ActivityController<MenuActivity> menu = show(MenuActivity.class);
        waitFor("toolbar on the menu", () -> plugin().toolbarShown);

        menu.pause();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create();
        // Flags GameActivity at runtime, after create and before start, so its resume shows the
        // toolbar without any manifest flag.
        RecPlayUI.getInstance(game.get()).setU3dActivity(game.get());
        game.start().resume();
        assertTrue(plugin().toolbarShown);
    }

    @Test
    public void showUiOpensPluginScreensAndTellsTheHost() throws Exception {
        start();
        // One-element arrays, so the anonymous callback can increment counters the test reads
        // afterwards.
        final int[] backgrounds = {0}, foregrounds = {0};
        RecPlay.setEnterForeOrBackCallback(new RecPlayUI.IEnterForeOrBackCallback() {
            @Override
            public void onEnterForeground() {
                foregrounds[0]++;
            }

            @Override
            public void onEnterBackground() {
                backgrounds[0]++;
            }
        });
        try {
            RecPlayUI ui = RecPlayUI.getInstance(app);
            assertFalse(ui.isShowUI());
            // Each showUI reports the host as going to the background and dismissUI as coming
            // back. Two shows and one dismiss therefore give 2 and 1.
            ui.showUI(RecPlayUI.IRecPlayUI.TYPE_MY_VIDEO);
            assertTrue(ui.isShowUI());
            assertEquals(RecPlayUI.IRecPlayUI.TYPE_MY_VIDEO, plugin().openType);
            // A second showUI while a screen is open replaces the plug-in's openType.
            ui.showUI(RecPlayUI.IRecPlayUI.TYPE_SHARE, new Intent());
            assertEquals(RecPlayUI.IRecPlayUI.TYPE_SHARE, plugin().openType);
            ui.dismissUI();
            assertFalse(ui.isShowUI());
            assertEquals(2, backgrounds[0]);
            assertEquals(1, foregrounds[0]);
        } finally {
            // Cleared in finally, so a failed assertion still leaves no callback set for later
            // tests.
            RecPlay.setEnterForeOrBackCallback(null);
        }
    }

    @Test
    public void shareConfigFillsTemplates() {
        // Each #key# is replaced by the map's value as text, so level 7 becomes "7". A null value
        // becomes empty, as in "Ann: ". A null map returns the template unchanged.
        ShareConfig config = new ShareConfig(app);
        config.setDefaultTitle("#name# reached level #level#");
        config.setDefaultDesc("Level #level#");
        config.setShareContent("#name#: #url#");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", "Ann");
        data.put("level", 7);
        data.put("url", null);

        assertEquals("Ann reached level 7", config.getTitle(data));
        assertEquals("Level 7", config.getDesc(data));
        assertEquals("Ann: ", config.getShareContent(data));
        assertEquals("Level #level#", config.getDesc(null));
    }

    private boolean receiverRegistered() {
        // Looks for a ConnectionChangeReceiver among the receivers registered on app. start
        // registers one, and release must unregister it.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ConnectionChangeReceiver) {
                return true;
            }
        }
        return false;
    }

    /**
     * After release the Sharer calls return null, and getVideoStatus returns -1, instead of
     * throwing.
     */
    private static void assertNotInitialized() {
        assertNull(RecPlay.Sharer.getVideoList());
        assertNull(RecPlay.Sharer.getLastVideo());
        assertNull(RecPlay.Sharer.getVideoInfo("x"));
        assertNull(RecPlay.Sharer.publishVideo("/none.mp4", "t", "d"));
        assertEquals(-1, RecPlay.Sharer.getVideoStatus("x"));
    }

    @Test
    public void releaseByTheHostStopsEverythingAndInitializeWorksAgain() throws Exception {
        start();
        // The database handle is taken before release so the test can check afterwards that it was
        // closed.
        SQLiteDatabase db = VideoDbHelper.getInstance(app).getReadableDatabase();
        assertTrue(receiverRegistered());

        RecPlay.release(app);

        Set<String> stopped = new HashSet<String>();
        Intent i;
        // Collects every stopped service. RecorderService and UploadService must both be among
        // them.
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(RecorderService.class.getName()));
        assertTrue(stopped.contains(UploadService.class.getName()));
        assertFalse(db.isOpen());
        assertFalse(receiverRegistered());
        assertNotInitialized();

        // A new start after release restores the Sharer and registers the receiver again.
        start();
        assertNotNull(RecPlay.Sharer.getVideoList());
        assertTrue(receiverRegistered());
    }

    @Test
    public void lastActivityDestroyedReleasesTheSdk() throws Exception {
        start();
        ActivityController<GameActivity> game = show(GameActivity.class);
        ActivityController<MenuActivity> menu = show(MenuActivity.class);

        // Destroying one of two activities leaves the SDK running.
        menu.pause().stop().destroy();
        assertNotNull(RecPlay.Sharer.getVideoList());
        // Rotating the last screen destroys it before its new instance starts.
        game.recreate();
        // Recreating the only remaining activity must not release the SDK.
        assertNotNull(RecPlay.Sharer.getVideoList());
        // Destroying the last activity releases the SDK, and a later start brings it back.
        game.pause().stop().destroy();
        assertNotInitialized();

        start();
        assertNotNull(RecPlay.Sharer.getVideoList());
    }
}
