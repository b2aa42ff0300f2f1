/*
 * Robolectric tests of video publishing against the game server that HostTest starts. Events turns
 * each SharerListener callback into a string, so a whole upload compares as one ordered list.
 * network switches the shadow ConnectivityManager between Wi-Fi, mobile data and no network.
 * startAndRecord pads a recording with metadata so its upload takes four chunks. chunksSent counts
 * the chunk requests the server logged for one id, publishSlowly slows chunk replies so a test can
 * act during an upload, and leftOpenBy counts unclosed resources by the method that opened them.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ZaldaTo.rec.utils.MD5Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PublishTest extends HostTest {
    /**
     * ConnectivityManager type constants, passed to network().
     */
    private static final int WIFI = ConnectivityManager.TYPE_WIFI, MOBILE = ConnectivityManager.TYPE_MOBILE;

    static class Events implements RecPlay.Sharer.SharerListener {
        /**
         * Synchronized because callbacks come from upload threads while the test thread reads the
         * list.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());
        public void onUploadPreparing(String id) { list.add("preparing"); }
        public void onUploadPrepared(String id, String link) { list.add("prepared " + link); }
        /**
         * The code and message go into the string so a test can assert an exact failure, such as
         * "failed -2 SHARE_FILE_NOT_EXISTS".
         */
        public void onUploadFailed(String id, int code, String msg) { list.add("failed " + code + " " + msg); }
        public void onUploadCompleted(String id) { list.add("completed"); }
        public void onUploadPaused(String id) { list.add("paused"); }
        public void onUploadStarted(String id) { list.add("started"); }
        public void onUploadProgress(String id, float p) { list.add("progress " + p); }
    }

    private final Events events = new Events();

    private void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null type clears the active network, which leaves the device offline. Otherwise a
        // connected, available NetworkInfo of that type is installed.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the SDK on the given network and records a video, padded by metadata to 3.5 chunks. */
    private String startAndRecord(int type) {
        startSdk();
        network(type);
        RecPlay.Sharer.registerListener(events);
        // 256 * 1024 * 7 / 2 = 917,504 characters, three and a half 262,144-byte chunks. With the
        // rest of the file the upload takes four chunks, which is why progress moves in steps of
        // 25.
        char[] pad = new char[256 * 1024 * 7 / 2];
        Arrays.fill(pad, 'x');
        RecPlay.Recorder.setMetadata("pad", new String(pad));
        try {
            assertTrue(RecPlay.Recorder.startRecording());
            assertTrue(RecPlay.Recorder.stopRecording());
        } finally {
            // Reset in finally so the padding cannot reach later recordings, even when an
            // assertion fails.
            RecPlay.Recorder.setMetadata("pad", "");
        }
        return RecPlay.Recorder.getLastRecordingFile();
    }

    /** Chunks of this video the server has been sent, counting each send. */
    private int chunksSent(String id) {
        // The list's lock is held while iterating, so entries added at the same time cannot break
        // the loop.
        synchronized (server.receivedChunks) {
            int n = 0;
            // Entries match by the prefix id + "/", and a chunk sent again is counted again.
            for (String c : server.receivedChunks) n += c.startsWith(id + "/") ? 1 : 0;
            return n;
        }
    }

    /** Cursors (and other closeables) still open that the given method opened. */
    private static long leftOpenBy(String method) {
        // ShadowCloseGuard records one error per resource that was never closed. Matching any
        // stack frame by method name ties each error to the method that opened it.
        return ShadowCloseGuard.getErrors().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getMethodName().equals(method))).count();
    }

    private void waitEvent(String e) throws Exception {
        // The match is on the exact string, so "paused" cannot match a "progress ..." entry.
        waitFor(e, () -> events.list.contains(e));
    }

    /** Publishes with slow chunk replies and waits until the first chunk has come. */
    private String publishSlowly(String path) throws Exception {
        // 300 ms per chunk reply gives the test time to pause or change the network before all
        // four chunks are sent.
        server.chunkDelayMs = 300;
        String id = RecPlay.Sharer.publishVideo(path, "title", "desc");
        waitFor("first chunk", () -> chunksSent(id) > 0);
        return id;
    }

    @Test
    public void publishUploadsEveryChunkAndRemovesTheLocalVideo() throws Exception {
        String path = startAndRecord(WIFI);
        Events gone = new Events();
        RecPlay.Sharer.registerListener(gone);
        RecPlay.Sharer.unRegisterListener(gone);

        String id = RecPlay.Sharer.publishVideo(path, "title", "desc");
        waitEvent("completed");

        // The order matters: started follows preparing, progress rises 25 per chunk, and prepared,
        // carrying the play link, comes only after the last chunk.
        assertEquals(Arrays.asList("preparing", "started", "progress 25.0", "progress 50.0", "progress 75.0",
                "progress 100.0", "prepared " + Constants.SHARE_HOST + "/video/play/" + id, "completed"), events.list);
        // The server's reassembled file hashes to the id, so every byte arrived in order.
        assertEquals(id, MD5Utils.getFileMd5(server.uploadedFile(id)));
        // A completed upload removes both the local file and its library row.
        assertFalse(new File(path).exists());
        assertNull(RecPlay.Sharer.getVideoInfo(id));
        // A listener removed before publishing receives nothing.
        assertTrue(gone.list.isEmpty());
    }

    @Test
    public void pauseThenResumeSendsOnlyTheChunksTheServerLacks() throws Exception {
        String id = publishSlowly(startAndRecord(WIFI));

        RecPlay.Sharer.pausePublishVideo(id);
        waitEvent("paused");
        assertEquals(ShareType.PAUSE.value(), RecPlay.Sharer.getVideoStatus(id));
        // Fewer than four chunks shows the pause took effect during the upload.
        assertTrue(chunksSent(id) < 4);
        for (int i = 0; i < 3; i++) {
            // Repeated reads must each give at least one chunk's worth of progress, and the check
            // below then shows none of them left a cursor open.
            assertTrue(ShareManager.getVideoUploadProgress(id) >= 25);
        }
        assertEquals(0, leftOpenBy("quaryVideoUploadProgress"));

        server.chunkDelayMs = 0;
        RecPlay.Sharer.resumePublishVideo(id);
        waitEvent("completed");
        // Four sends in total: resuming skipped the chunks the server already had and sent none of
        // them twice.
        assertEquals(4, chunksSent(id));
        assertEquals(id, MD5Utils.getFileMd5(server.uploadedFile(id)));
    }

    @Test
    public void publishingAMissingFileFails() {
        startSdk();
        RecPlay.Sharer.registerListener(events);
        RecPlay.Sharer.publishVideo(RecPlay.getDefaultDir() + "/none.mp4", "title", "desc");
        // A missing file fails at once with code -2, before any preparing event.
        assertEquals(Arrays.asList("failed -2 SHARE_FILE_NOT_EXISTS"), events.list);

        RecPlay.Sharer.pausePublishVideo("no-such-video");
        RecPlay.Sharer.resumePublishVideo("no-such-video");
        // Pausing or resuming an unknown id sends no callback.
        assertEquals(1, events.list.size());
    }

    @Test
    public void aVideoWaitingInTheQueueIsQueuedOnce() throws Exception {
        startSdk();
        network(WIFI);
        RecPlay.Sharer.registerListener(events);
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            assertTrue(RecPlay.Recorder.startRecording());
            assertTrue(RecPlay.Recorder.stopRecording());
            paths.add(RecPlay.Recorder.getLastRecordingFile());
        }
        // Slow replies keep the first three uploads running while the fourth is still queued.
        server.chunkDelayMs = 300;
        // Three videos keep the three upload threads busy; the fourth waits and is published again.
        for (String path : paths) {
            RecPlay.Sharer.publishVideo(path, "title", "desc");
        }
        String waiting = RecPlay.Sharer.publishVideo(paths.get(3), "title", "desc");
        // Five publish calls produce four preparing events, because the repeat adds none.
        assertEquals(4, Collections.frequency(events.list, "preparing"));

        server.chunkDelayMs = 0;
        waitFor("four uploads", () -> Collections.frequency(events.list, "completed") == 4);
        // The repeated video was sent once, as one chunk, since each short recording fits in a
        // single chunk.
        assertEquals(1, chunksSent(waiting));
    }

    /** UploadService calls pausePublishVideo(null) and resumePublishVideo(null). */
    @Test
    public void onMobileDataTheServiceFollowsTheNotWifiSetting() throws Exception {
        String path = startAndRecord(MOBILE);
        // Mobile data is allowed at first so the upload can start.
        RecPlay.Sharer.setNotWifiAllowShare(true);
        String id = publishSlowly(path);

        RecPlay.Sharer.setNotWifiAllowShare(false);
        // Created after mobile data is disallowed, the service acts on the current network and
        // pauses the upload.
        Robolectric.buildService(UploadService.class).create();
        waitEvent("paused");
        assertEquals(ShareType.PAUSE.value(), RecPlay.Sharer.getVideoStatus(id));

        server.chunkDelayMs = 0;
        RecPlay.Sharer.setNotWifiAllowShare(true);
        // The connectivity broadcast makes the SDK check again. With mobile data allowed once
        // more, the upload resumes and finishes.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitEvent("completed");
        assertEquals(4, chunksSent(id));
    }

    @Test
    public void refusedOnMobileDataThenResumedOnWifi() throws Exception {
        String path = startAndRecord(MOBILE);
        // Mobile data is not allowed here, so publishing fails with -3 before any chunk is sent.
        String id = RecPlay.Sharer.publishVideo(path, "title", "desc");
        waitEvent("failed -3 NETWORK_NOT_ALLOWED");
        assertEquals(0, chunksSent(id));

        // The service is created before Wi-Fi arrives. The broadcast that follows resumes the
        // refused video, which then uploads in full.
        Robolectric.buildService(UploadService.class).create();
        network(WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitEvent("completed");
        assertEquals(id, MD5Utils.getFileMd5(server.uploadedFile(id)));
    }

    @Test
    public void losingTheNetworkPausesUploads() throws Exception {
        String id = publishSlowly(startAndRecord(WIFI));

        // No UploadService is created in this test, yet the connectivity broadcast alone pauses
        // the upload.
        network(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitEvent("paused");
        assertEquals(ShareType.PAUSE.value(), RecPlay.Sharer.getVideoStatus(id));
    }
}
