/*
 * Drives one full pass of the SDK: registers itself for recorder and sharer callbacks, binds an
 * account, sets metadata and starts recording. A background thread stops the recording three
 * seconds later, and onRecordingStopped publishes the resulting file. A recording failure, or the
 * end of the upload, sets done, which RunExample polls to know when to tear down.
 */
package com.ZaldaTo.rec.example;

import android.app.Activity;
import android.os.Bundle;

import com.ZaldaTo.rec.RecPlay;

/**
 * The game screen (flagged RECPLAY_UI in the manifest): binds the player's account, records a few
 * seconds with metadata, stops and publishes the recording, printing every SDK callback.
 */
public class GameActivity extends Activity implements RecPlay.Recorder.RecorderListener,
        RecPlay.Sharer.SharerListener {
    /**
     * Static so the test can read it without the activity instance; volatile so a write made from
     * whichever thread delivers a callback is seen by the polling loop.
     */
    static volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before startRecording lets callbacks fired during the start reach this
        // activity.
        RecPlay.Recorder.registerListener(this);
        RecPlay.Sharer.registerListener(this);
        print("oAuthorLogin = " + RecPlay.oAuthorLogin("player-42", "qq", "Player 42",
                "http://example.invalid/p42.png"));

        // Metadata is set before recording starts, so it applies to this recording.
        RecPlay.Recorder.setMetadata("level", 3);
        RecPlay.Recorder.setMetadata("map", "forest");
        print("startRecording = " + RecPlay.Recorder.startRecording());
        // Stopping from its own thread lets onCreate return, so the main looper keeps running
        // while recording goes on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // If the thread is interrupted, it ends without stopping the recording.
                    return;
                }
                print("stopRecording = " + RecPlay.Recorder.stopRecording());
            }
        }).start();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    public void onRecordingPrepared() { print("onRecordingPrepared"); }
    public void onRecordingStarted() { print("onRecordingStarted"); }
    public void onRecordingTime(int time) { print("onRecordingTime " + time); }
    public void onRecordingWarning(int code, String msg) { print("onRecordingWarning " + code + " " + msg); }

    public void onRecordingFailed(int code, String msg) {
        print("onRecordingFailed " + code + " " + msg);
        // No upload follows a failed recording, so the run ends here.
        done = true;
    }

    public void onRecordingStopped() {
        // The path that startRecording chose, here a timestamped .mp4 in the default folder.
        String file = RecPlay.Recorder.getLastRecordingFile();
        print("onRecordingStopped " + file);
        // Starts the upload; its end arrives as onUploadCompleted or onUploadFailed, and each of
        // them sets done.
        print("publishVideo = " + RecPlay.Sharer.publishVideo(file, "Forest run", "Level 3"));
    }

    public void onUploadPreparing(String videoId) { print("onUploadPreparing " + videoId); }
    public void onUploadStarted(String videoId) { print("onUploadStarted " + videoId); }
    public void onUploadProgress(String videoId, float progress) { print("onUploadProgress " + progress); }
    public void onUploadPaused(String videoId) { print("onUploadPaused " + videoId); }
    public void onUploadPrepared(String videoId, String shareLink) { print("share link: " + shareLink); }

    public void onUploadCompleted(String videoId) {
        print("onUploadCompleted " + videoId);
        done = true;
    }

    public void onUploadFailed(String videoId, int code, String msg) {
        print("onUploadFailed " + videoId + " " + code + " " + msg);
        done = true;
    }
}
