package com.ZaldaTo.rec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;

import com.ZaldaTo.rec.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric plays the device and the host app: storage mounted with free space, the storage
 * permission granted, and the game server stand-in running on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected GameServer server;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Statics that a previous test's host may have changed.
        RecordConfig.DEFAULT_PATH = "/sdcard/recplay/";
        RecPlay.setKeepAutoRecVideoCount(6);
        server = GameServer.start();
        Constants.API_HOST = server.url();
        Constants.SHARE_HOST = server.url();
    }

    @After
    public void tearDownHost() throws Exception {
        // The sdcard scan that initialize queues on AsyncTask's serial executor must finish before
        // release: run after it, it meets a null ShareManager and ACRA ends the JVM (exit 10).
        CountDownLatch scanned = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(scanned::countDown);
        scanned.await(10, TimeUnit.SECONDS);
        RecPlay.release(app);
        server.stop();
    }

    protected void startSdk() {
        RecPlay.setAppToken(app, "app-1", "key-1");
        RecPlay.initialize(app);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
