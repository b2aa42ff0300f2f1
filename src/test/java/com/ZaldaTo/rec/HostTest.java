package com.ZaldaTo.rec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.ZaldaTo.rec.stubs.GameServer;
import com.ZaldaTo.rec.stubs.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 * permission granted, a media provider, and the game server stand-in running on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected GameServer server;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Statics that a previous test's host may have changed.
        RecordConfig.DEFAULT_PATH = "/sdcard/recplay/";
        RecPlay.setKeepAutoRecVideoCount(6);
        server = GameServer.start();
        Constants.API_HOST = server.url();
        Constants.SHARE_HOST = server.url();
    }

    @After
    public void tearDownHost() throws Exception {
        awaitStartupTasks();
        // ACRA (started by initialize) ends the process on an uncaught exception. Background work
        // of an app that Robolectric tears down (Baidu's thread) must not end the test JVM, so
        // later tests run with the JVM's handler.
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        RecPlay.release(app);
        server.stop();
    }

    /**
     * Lets the work that initialize starts in the background reach the SDK before a release: the
     * sdcard scan on AsyncTask's serial executor and the sign-in's first request. Released under
     * them, they fail on the released managers, and ACRA ends the JVM.
     */
    protected void awaitStartupTasks() throws Exception {
        if (RecPlay.getShareManager() == null) {
            return;
        }
        CountDownLatch scanned = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(scanned::countDown);
        scanned.await(10, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 5000;
        while (!server.paths.contains("/user/create_user") && !server.paths.contains("/user/login")
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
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
