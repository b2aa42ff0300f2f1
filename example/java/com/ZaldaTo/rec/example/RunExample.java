/*
 * Runs the example end to end under Robolectric. Because the application loads lazily, the storage
 * state, free space and permission are in place before ExampleApp.onCreate starts the server and
 * the SDK. It then runs the activity, pumping the main looper until GameActivity.done is set or
 * the deadline passes, and finally tears down the activity and the server.
 */
package com.ZaldaTo.rec.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.ZaldaTo.rec.stubs.MediaStoreStandIn;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * Starts the example app under Robolectric, which plays the device: storage mounted with free
 * space and the storage permission granted before the app starts,
 * then Wi-Fi and a media provider. Then it runs the game screen
 * until the upload has ended, at most a minute.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RunExample {
    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 = 1048576 blocks in total, with 1 << 19 = 524288 of them free and available, so
        // half the storage reads as free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        InstrumentationRegistry.getInstrumentation().getUiAutomation().grantRuntimePermission(
                "com.ZaldaTo.rec.example", Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With lazy loading, this first call creates the application, which runs
        // ExampleApp.onCreate.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets the SDK's network checks pass.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // setup() runs create, start and resume, so GameActivity.onCreate starts the recording
        // here.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // The deadline is 60000 ms, one minute after the activity is set up.
        long end = System.currentTimeMillis() + 60000;
        while (!GameActivity.done && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper and moves its clock on 100 ms; the real
            // sleep gives background threads, such as the three-second stop thread, wall-clock
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The server is stopped only after the activity has been destroyed.
        game.pause().stop().destroy();
        ExampleApp.server.stop();
    }
}
