package com.ZaldaTo.rec;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.MD5Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the recorder: it keeps the listeners, the current file and the recording type, holds
 * the guards the subclass calls through super, and finishes the db row when a recording stops.
 */
public abstract class RecordManager {
    private static RecordManager sInstance;

    private final Context mContext;
    private final List<RecPlay.Recorder.RecorderListener> mListeners =
            new CopyOnWriteArrayList<RecPlay.Recorder.RecorderListener>();
    private String mFilePath;
    private int mType = 0;
    private long mCreateTime;   // 开始录像时系统时间（毫秒）
    private long mPausedTime;   // 累计暂停时长（毫秒）
    private long mPauseAt;      // 本次暂停开始时间，未暂停时为0

    public static synchronized RecordManager getInstance(Context context) {
        // The host may release the SDK and initialize it again with another Application, so a
        // different context gets a new manager.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new SdkRecordManager(context);
        }
        return sInstance;
    }

    protected RecordManager(Context context) {
        mContext = context;
    }

    public abstract void initialize();

    public abstract void release();

    public abstract boolean isRecording();

    public abstract boolean isPaused();

    public abstract int isSupported();

    public abstract boolean isHDSupported();

    public abstract long getRecordTime();

    public void registerListener(RecPlay.Recorder.RecorderListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterListener(RecPlay.Recorder.RecorderListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Records into a new file "yyyyMMdd_HHmmss_SSS.mp4" in RecPlay.getDefaultDir().
     */
    public boolean startRecording() {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return startRecording(RecPlay.getDefaultDir() + File.separator + name + ".mp4");
    }

    /**
     * True when the path can be recorded to: not empty, and its parent folder exists or is made.
     * While a recording is running the current file and times are kept and true is returned, so
     * the subclass leaves that recording alone.
     */
    public boolean startRecording(String path) {
        if (TextUtils.isEmpty(path)) {
            LogUtils.e("startRecording: empty path");
            return false;
        }
        if (isRecording() || isPaused()) {
            LogUtils.i("startRecording: already recording to " + mFilePath);
            return true;
        }
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent == null || !(parent.isDirectory() || parent.mkdirs())) {
            LogUtils.e("startRecording: cannot use folder of " + path);
            return false;
        }
        mFilePath = path;
        mType = 0;
        mCreateTime = System.currentTimeMillis();
        mPausedTime = 0;
        mPauseAt = 0;
        return true;
    }

    /**
     * Records like startRecording(); getType() then returns type.
     */
    public boolean startLiveRecording(int type) {
        boolean ret = startRecording();
        if (ret) {
            mType = type;
        }
        return ret;
    }

    public int getType() {
        return mType;
    }

    public String getLastRecordingFile() {
        return mFilePath;
    }

    /** True only while recording and not paused. */
    public boolean pauseRecording() {
        boolean ret = isRecording() && !isPaused();
        if (ret) {
            mPauseAt = System.currentTimeMillis();
        }
        return ret;
    }

    /** True only while paused. */
    public boolean resumeRecording() {
        boolean ret = isPaused();
        if (ret) {
            if (mPauseAt > 0) {
                mPausedTime += System.currentTimeMillis() - mPauseAt;
            }
            mPauseAt = 0;
        }
        return ret;
    }

    /**
     * False when a recording is running or paused, so the subclass stops it; true when there is
     * nothing to stop.
     */
    public boolean stopRecording() {
        return !(isRecording() || isPaused());
    }

    /**
     * Deletes the current recording's file and its db row.
     */
    public void clearFile() {
        if (TextUtils.isEmpty(mFilePath)) {
            return;
        }
        File file = new File(mFilePath);
        if (file.exists() && !file.delete()) {
            LogUtils.e("clearFile: cannot delete " + mFilePath);
        }
        ShareManager.deleteAndUpdateDbByPath(mFilePath);
        mFilePath = null;
    }

    public void setMetadata(String key, Object value) {
        Recorder.getInstance().set(key, String.valueOf(value));
    }

    public void setMetadata(HashMap<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            setMetadata(entry.getKey(), entry.getValue());
        }
    }

    public void onRecordingPrepared() {
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingPrepared();
        }
    }

    public void onRecordingStarted() {
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingStarted();
        }
    }

    /**
     * Finishes the db row of the file just recorded and drops the oldest auto-recorded videos
     * beyond the keep count before the listeners hear of it.
     */
    public void onRecordingStopped() {
        updateRecordedVideo();
        removeEarliestVideos();
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingStopped();
        }
    }

    public void onRecordingFailed(int errCode, String errMsg) {
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingFailed(errCode, errMsg);
        }
    }

    public void onRecordingWarning(int warningCode, String msg) {
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingWarning(warningCode, msg);
        }
    }

    public void onRecordingTime(int time) {
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingTime(time);
        }
    }

    /**
     * The duration is the wall-clock time from start to stop less the paused spans; a recording
     * stopped while paused ends at its pause.
     */
    private void updateRecordedVideo() {
        if (TextUtils.isEmpty(mFilePath)) {
            return;
        }
        long end = mPauseAt > 0 ? mPauseAt : System.currentTimeMillis();
        File file = new File(mFilePath);
        String name = file.getName();
        int dot = name.lastIndexOf('.');

        Video video = new Video();
        video.setVideoName(dot > 0 ? name.substring(0, dot) : name);
        video.setVideoId(MD5Utils.getFileMd5(file));
        video.setVideoSize(file.length());
        video.setVideoDuration(Math.max(0, end - mCreateTime - mPausedTime));
        video.setVideoCreateTime(mCreateTime);
        video.setVideoIconUrl(AndroidUtils.getVideoThumbnail(mFilePath));
        video.setShareType(ShareType.UNKNOW.value());
        ShareManager.updateDbWithRecorded(video);
    }

    /**
     * deleteDataWithEarliest returns every auto-recorded path, oldest first; the first excess of
     * them are the rows it deleted.
     */
    private void removeEarliestVideos() {
        int excess = ShareManager.getNumWithAutoRecord() - ShareManager.getAutoRecordNum();
        if (excess <= 0) {
            return;
        }
        List<String> paths = ShareManager.deleteDataWithEarliest(excess);
        if (paths == null) {
            return;
        }
        for (int i = 0; i < excess && i < paths.size(); i++) {
            File file = new File(paths.get(i));
            if (file.exists() && !file.delete()) {
                LogUtils.e("cannot delete old video " + paths.get(i));
            }
        }
    }
}
