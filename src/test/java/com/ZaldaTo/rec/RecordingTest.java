/*
 * Drives RecPlay.Recorder through whole recordings on a started SDK and checks what it reports and
 * what it leaves on disk. The shared listener turns each callback into an entry in events or
 * times. Recording ticks arrive while the test thread polls with waitFor, so both lists are
 * CopyOnWriteArrayList, whose get and toString stay usable while another thread appends. A
 * finished recording is read back as text and must hold key=value lines for its path, metadata and
 * settings. RecPlay.Sharer.getVideoList must then list that file.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ZaldaTo.rec.host.GameActivity;
import com.ZaldaTo.rec.utils.MD5Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordingTest extends HostTest {
    /**
     * One name per lifecycle callback, in arrival order. Tests compare events.toString() with
     * exact strings such as "[started, stopped]", so an extra "prepared" or warning entry also
     * fails them.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Every onRecordingTime value in arrival order. The tests read only the newest entry, through
     * waitFor.
     */
    private final List<Integer> times = new CopyOnWriteArrayList<Integer>();

    private final RecPlay.Recorder.RecorderListener listener = new RecPlay.Recorder.RecorderListener() {
        public void onRecordingPrepared() { events.add("prepared"); }
        public void onRecordingStopped() { events.add("stopped"); }
        public void onRecordingStarted() { events.add("started"); }
        // The code is kept in the entry, so a failure shows up as, for example, "failed 5" in the
        // compared string.
        public void onRecordingFailed(int errCode, String errMsg) { events.add("failed " + errCode); }
        public void onRecordingWarning(int code, String msg) { events.add("warning " + code); }
        public void onRecordingTime(int time) { times.add(time); }
    };

    /**
     * Reads the whole file as UTF-8 text. The assertions below expect a recorded file to contain
     * lines such as "filePath=<path>" and "level=7".
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void recordsWithTimePauseResumeAndStop() throws Exception {
        startSdk();
        RecPlay.Recorder.registerListener(listener);

        // With no path given, the recorder picks the file itself. Its name is read while recording
        // and must still be the same after stop.
        assertTrue(RecPlay.Recorder.startRecording());
        assertEquals("[started]", events.toString());
        // The wake lock is held while recording and must be released by stopRecording.
        assertTrue("the screen stays on", ShadowPowerManager.getLatestWakeLock().isHeld());
        String path = RecPlay.Recorder.getLastRecordingFile();
        // Waits until the newest tick reports at least 1, so getRecTime must then agree with it.
        waitFor("a tick", () -> !times.isEmpty() && times.get(times.size() - 1) >= 1);
        assertTrue(RecPlay.Recorder.getRecTime() >= 1);
        // The newest tick before the pause. After resume the test waits for a larger value, which
        // shows the clock runs again.
        int last = times.get(times.size() - 1);

        assertTrue(RecPlay.Recorder.pauseRecording());
        assertTrue(RecPlay.Recorder.isPaused());
        assertTrue(RecPlay.Recorder.resumeRecording());
        assertFalse(RecPlay.Recorder.isPaused());
        waitFor("a rising tick", () -> times.get(times.size() - 1) > last);

        assertTrue(RecPlay.Recorder.stopRecording());
        assertFalse(RecPlay.Recorder.isRecording());
        // Pause and resume must fire no listener callback, because only started and stopped may
        // appear.
        assertEquals("[started, stopped]", events.toString());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(path, RecPlay.Recorder.getLastRecordingFile());
        assertTrue(path.startsWith(RecPlay.getDefaultDir()) && path.endsWith(".mp4"));
        assertTrue(read(path).contains("filePath=" + path));
    }

    @Test
    public void metadataAndQualityLandInTheFileListedByItsMd5() throws Exception {
        startSdk();
        // Set before start. It must show up in the file as videoDefinition=uhd.
        RecPlay.Recorder.setVideoQuality("uhd");
        // A custom path in a subfolder of the default folder. getLastRecordingFile must return
        // exactly this path after stop.
        String path = new File(RecPlay.getDefaultDir(), "mine/clip.mp4").getPath();
        assertTrue(RecPlay.Recorder.startRecording(path));
        RecPlay.Recorder.setMetadata("level", 7);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("hero", "ann");
        RecPlay.Recorder.setMetadata(map);
        // setMetadatasByUnity is not public, so it is called by reflection. It takes a JSON object
        // string, and its "map" key must arrive in the file as map=cave.
        Method unity = RecPlay.Recorder.class.getDeclaredMethod("setMetadatasByUnity", String.class);
        unity.setAccessible(true);
        unity.invoke(null, "{\"map\":\"cave\"}");
        assertTrue(RecPlay.Recorder.stopRecording());

        assertEquals(path, RecPlay.Recorder.getLastRecordingFile());
        String text = read(path);
        // Each pair must be followed by "\n", so "level=7" can't pass by matching inside
        // "level=70". audioEnable=1 is expected although the test never sets audio.
        for (String pair : new String[] {"level=7", "hero=ann", "map=cave", "videoDefinition=uhd", "audioEnable=1"}) {
            assertTrue(pair + " in " + text, text.contains(pair + "\n"));
        }
        // The single listed video has the file's MD5 as its id, the path as its URL and the file
        // length as its size.
        List<Video> videos = RecPlay.Sharer.getVideoList();
        assertEquals(1, videos.size());
        assertEquals(MD5Utils.getFileMd5(path), videos.get(0).getVideoId());
        assertEquals(path, videos.get(0).getVideoUrl());
        assertEquals(new File(path).length(), videos.get(0).getVideoSize());
    }

    @Test
    public void gameActivityPauseAndResumePauseAndResumeTheRecording() {
        startSdk();
        // setup() runs create, start and resume. Afterwards, pausing the activity must pause the
        // recording, and resuming it must resume the recording.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(RecPlay.Recorder.startRecording());
        game.pause();
        assertTrue(RecPlay.Recorder.isPaused());
        game.resume();
        assertTrue(RecPlay.Recorder.isRecording());
        assertFalse(RecPlay.Recorder.isPaused());
        assertTrue(RecPlay.Recorder.stopRecording());
    }

    @Test
    public void supportAndLiveType() {
        startSdk();
        assertEquals(0, RecPlay.Recorder.isSupported());
        assertTrue(RecPlay.Recorder.isHDSupported());

        // startLive(3) records with type 3. The plain startRecording that follows reports type 0,
        // so the type does not carry over from one recording to the next.
        assertTrue(RecPlay.Recorder.startLive(3));
        assertEquals(3, RecPlay.Recorder.getType());
        assertTrue(RecPlay.Recorder.stopRecording());
        assertTrue(RecPlay.Recorder.startRecording());
        assertEquals(0, RecPlay.Recorder.getType());
        assertTrue(RecPlay.Recorder.stopRecording());
    }

    @Test
    public void unregisteredListenerHearsNothing() {
        startSdk();
        RecPlay.Recorder.registerListener(listener);
        // After unregistering, not even started or stopped reach the listener.
        RecPlay.Recorder.unRegisterListener(listener);
        assertTrue(RecPlay.Recorder.startRecording());
        assertTrue(RecPlay.Recorder.stopRecording());
        assertEquals("[]", events.toString());
    }

    @Test
    public void keepCountLeavesTheTwoNewestAutoRecordings() throws Exception {
        // Set before startSdk. Three default recordings follow, and with a count of 2 the first
        // file must be deleted, leaving the newest two.
        RecPlay.setKeepAutoRecVideoCount(2);
        startSdk();
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            assertTrue(RecPlay.Recorder.startRecording());
            assertTrue(RecPlay.Recorder.stopRecording());
            paths.add(RecPlay.Recorder.getLastRecordingFile());
            Thread.sleep(5);
        }

        assertFalse(new File(paths.get(0)).exists());
        assertTrue(new File(paths.get(1)).exists() && new File(paths.get(2)).exists());
        List<Video> videos = RecPlay.Sharer.getVideoList();
        assertEquals(2, videos.size());
        // The list comes newest first: the third recording, then the second.
        assertEquals(paths.get(2), videos.get(0).getVideoUrl());
        assertEquals(paths.get(1), videos.get(1).getVideoUrl());
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        // Before the SDK starts, startRecording returns false instead of throwing.
        assertFalse("before initialize", RecPlay.Recorder.startRecording());
        startSdk();
        // With no recording running, pause returns false.
        assertFalse("nothing to pause", RecPlay.Recorder.pauseRecording());

        // A plain file named blocker sits where a folder is needed, so the path
        // blocker/sub/clip.mp4 cannot be created.
        File blocker = new File(RecPlay.getDefaultDir(), "blocker");
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        assertFalse(RecPlay.Recorder.startRecording(new File(blocker, "sub/clip.mp4").getPath()));
        // The failed start must leave no recording running. A default start right after must still
        // succeed.
        assertFalse(RecPlay.Recorder.isRecording());
        assertTrue(RecPlay.Recorder.startRecording());
        assertTrue(RecPlay.Recorder.stopRecording());
    }
}
