/*
 * Robolectric tests of the recorded-video library, built on HostTest. Each test starts the SDK,
 * records short clips through RecPlay.Recorder, and checks what RecPlay.Sharer reports about them.
 * Videos are identified by the MD5 of their file, so the tests compute ids with MD5Utils. One test
 * installs ScannerCallingBack in place of MediaScannerConnection to see which files a restart
 * hands to the scanner. The others cover thumbnails, the Unity message bridge, the start of
 * statistics and crash reporting, and the day's log file under the default directory.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.ZaldaTo.rec.utils.MD5Utils;
import com.baidu.mobstat.StatService;
import com.unity3d.player.UnityPlayer;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LibraryTest extends HostTest {

    /** A device's media scanner: it calls back for each file it was given (here at once). */
    @Implements(MediaScannerConnection.class)
    public static class ScannerCallingBack {
        /**
         * A concurrent set, because the sdcard scan runs on a background executor. It is static,
         * so its contents outlive a test, and the test that uses it clears it first.
         */
        static final Set<String> scanned = ConcurrentHashMap.newKeySet();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path is recorded and answered at once with a null Uri, instead of later as a
            // real scanner would.
            for (String path : paths) {
                scanned.add(path);
                callback.onScanCompleted(path, null);
            }
        }
    }

    private static String record() throws Exception {
        assertTrue(RecPlay.Recorder.startRecording());
        // The path is read while the recording runs, so it names the file this call started.
        String path = RecPlay.Recorder.getLastRecordingFile();
        Thread.sleep(20);
        assertTrue(RecPlay.Recorder.stopRecording());
        return path;
    }

    @Test
    public void libraryListsRecordedVideosNewestFirst() throws Exception {
        startSdk();
        String first = record();
        String second = record();

        // The list is newest first, so the second recording comes before the first.
        List<Video> list = RecPlay.Sharer.getVideoList();
        assertEquals(2, list.size());
        assertEquals(second, list.get(0).getVideoUrl());
        assertEquals(first, list.get(1).getVideoUrl());
        // Ids are file MD5s, so a row can be looked up without going through the list.
        String id = MD5Utils.getFileMd5(first);
        Video info = RecPlay.Sharer.getVideoInfo(id);
        assertEquals(first, info.getVideoUrl());
        assertEquals(new File(first).length(), info.getVideoSize());
        // A video that was never published reports UNKNOW, the same status an unknown id gets
        // below.
        assertEquals(ShareType.UNKNOW.value(), RecPlay.Sharer.getVideoStatus(id));
        assertEquals(MD5Utils.getFileMd5(second), RecPlay.Sharer.getLastVideo().getVideoId());

        // An unknown id gives null info rather than an exception.
        assertNull(RecPlay.Sharer.getVideoInfo("no-such-video"));
        assertEquals(ShareType.UNKNOW.value(), RecPlay.Sharer.getVideoStatus("no-such-video"));
    }

    @Test
    @Config(shadows = ScannerCallingBack.class)
    public void initializeDropsRowsOfGoneFilesAndScansNewOnes() throws Exception {
        startSdk();
        String kept = record();
        String gone = record();
        // Releasing between the two starts makes the second initialize check the folder against
        // files changed while the SDK was down.
        RecPlay.release(app);
        assertTrue(new File(gone).delete());
        // copied.mp4 is created directly in the folder, so the library has no row for it.
        File copied = new File(RecPlay.getDefaultDir(), "copied.mp4");
        assertTrue(copied.createNewFile());
        // Cleared so the assertion counts only scans requested after this point.
        ScannerCallingBack.scanned.clear();

        startSdk();
        // The check runs in the background, so the test polls until only the kept video's row
        // remains.
        waitFor("the row of the deleted file to go", () -> RecPlay.Sharer.getVideoList().size() == 1);
        assertEquals(kept, RecPlay.Sharer.getVideoList().get(0).getVideoUrl());
        // The media provider stand-in has no row for the scanned file, so it is not imported.
        assertEquals(Set.of(copied.getAbsolutePath()), ScannerCallingBack.scanned);
    }

    @Test
    public void thumbnailOfAVideoFileOrNull() throws Exception {
        startSdk();
        // An empty file is enough, because the shadow retriever serves the registered frame by
        // path.
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        assertTrue(video.createNewFile());
        // Robolectric's retriever answers getFrameAtTime() with the frame registered at 1 us.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1,
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        // The Unity variant is private, so it is reached by reflection. It returns the saved
        // image's path as a String.
        Method fromUnity = RecPlay.Recorder.class.getDeclaredMethod("loadThumbnailFromFilePathFromUnity", String.class);
        fromUnity.setAccessible(true);

        // A height of 6 matches the registered 8x6 bitmap, which shows the frame came from the
        // retriever.
        assertEquals(6, RecPlay.Recorder.loadThumbnailFromFilePath(video.getAbsolutePath()).getHeight());
        String image = (String) fromUnity.invoke(null, video.getAbsolutePath());
        // A non-empty file shows the JPEG was written.
        assertTrue(new File(image).length() > 0);

        String missing = new File(Environment.getExternalStorageDirectory(), "missing.mp4").getAbsolutePath();
        // A missing video gives null from both methods, with no exception thrown.
        assertNull(RecPlay.Recorder.loadThumbnailFromFilePath(missing));
        assertNull(fromUnity.invoke(null, missing));
    }

    @Test
    public void unityDelegateGetsRecordingCallbacks() throws Exception {
        startSdk();
        // The delegate switch is private, so it is reached by reflection. true routes recording
        // callbacks to UnityPlayer messages.
        Method delegate = RecPlay.class.getDeclaredMethod("setUnityRecordingDelegate", boolean.class);
        delegate.setAccessible(true);
        delegate.invoke(null, true);
        // Cleared after the switch so the list starts with this recording's messages.
        UnityPlayer.MESSAGES.clear();

        assertTrue(RecPlay.Recorder.startRecording());
        // More than one message means the start message plus at least one time tick, so the loop
        // below has ticks to check.
        waitFor("a time tick", () -> UnityPlayer.MESSAGES.size() > 1);
        assertTrue(RecPlay.Recorder.stopRecording());

        List<String[]> messages = UnityPlayer.MESSAGES;
        assertTrue(messages.size() > 2);
        // Each message is an array of object name, method and argument. Joining them with spaces
        // shows that the started callback has an empty argument.
        assertEquals("RecPlayPrefab onRecordingStarted ", String.join(" ", messages.get(0)));
        for (String[] time : messages.subList(1, messages.size() - 1)) {
            assertEquals("RecPlayPrefab onRecordingTime", time[0] + " " + time[1]);
            // Each tick's argument is JSON holding an integer seconds field.
            assertTrue(time[2], time[2].matches("\\{.*\"seconds\":\\d+.*}"));
        }
        assertEquals("RecPlayPrefab onRecordingStopped ", String.join(" ", messages.get(messages.size() - 1)));
    }

    @Test
    public void statisticsAndCrashReportsStartWithTheSdk() {
        // A different key is set first, so the assertion shows that startSdk sets the app's
        // configured key itself.
        StatService.setAppKey("not-set");
        startSdk();

        assertEquals("YOUR_BAIDU_STAT_APP_KEY", StatService.getAppKey(app));
        // A non-null error reporter shows that startSdk initialized ACRA.
        assertNotNull(ACRA.getErrorReporter());
    }

    @Test
    public void logLinesGoToTheLogFolder() throws Exception {
        startSdk();

        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The log file is log/<day>.log under the default directory, following LogUtils naming
        // with an empty prefix and the extension log.
        File log = new File(RecPlay.getDefaultDir(), "log/" + day + ".log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The line is the timestamp, a space, level letter I, a slash, the tag, a colon and the
        // message, ending in a newline, as LogUtils.writeFile builds it.
        assertTrue(text, text.contains(" I/RecPlay: LyCore initialized\n"));
    }
}
