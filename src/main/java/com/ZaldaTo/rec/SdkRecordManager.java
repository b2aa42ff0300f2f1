/*
 * Wraps a native recorder behind RecordManager's recording lifecycle: initialize unpacks a raw
 * resource archive into app storage, loads the shared library from it and records whether
 * recording is supported. startRecording passes the configured quality, audio flag and file path
 * to the native Recorder, starts it and registers the file as a Video. While recording, a
 * one-second Timer runs checkStatus to report elapsed time, detect an unexpected stop and stop on
 * low storage. Pause and resume tear down and recreate that Timer, and stop or release cancel it,
 * so timer and timerTask are the state these calls share.
 */
package com.ZaldaTo.rec;

import android.content.Context;
import android.content.res.Resources;

import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.FileUtils;
import com.ZaldaTo.rec.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SdkRecordManager extends RecordManager implements
        RecPlay.Recorder.RecorderListener {
    private static String TAG = SdkRecordManager.class.getSimpleName();

    private Context mContext;
    /**
     * Native recording engine obtained once in the constructor; every recording call below goes
     * through it.
     */
    private Recorder recordJNI;
    /**
     * Set only by initialize; while false, the query methods return false or 0 without calling the
     * native recorder.
     */
    private boolean isSupportRecord = false;
    private long startTime;//每次开始录像时系统时间（毫秒）
    private long pauseTime;//每次暂停录像时系统时间（毫秒）
    /**
     * Created on each successful start or resume and cancelled on pause, stop or error, so at most
     * one ticker drives checkStatus at a time.
     */
    private Timer timer;
    private TimerTask timerTask;

    SdkRecordManager(Context context) {
        super(context);
        mContext = context;
        recordJNI = Recorder.getInstance();
    }

    @Override
    public void initialize() {
        // Unpacked library data lives in this folder under the app's files directory;
        // loadCoreLibrary builds the same prefix to find the .so file.
        String libdataPath = mContext.getFilesDir() + File.separator + "V1.0.20_1429";
        File baseDataDir = new File(libdataPath);
        try {
            // Extraction runs only when the folder is missing or empty, so an already unpacked
            // folder is reused as is.
            if (!baseDataDir.exists() || baseDataDir.list() == null || baseDataDir.list().length == 0) {
                Resources res = mContext.getResources();
                int identifier = res.getIdentifier("librecplay", "raw",
                        mContext.getPackageName());
                // getIdentifier returns 0 when no raw resource of that name exists, so only a
                // positive id is unzipped.
                if (identifier > 0) {
                    FileUtils.unZipFile(res.openRawResource(identifier),
                            libdataPath);
                } else {
                    LogUtils.e("[res/raw/LIBRECPLAY_"
                            + "V1.0.20_1429"
                            + "] not exists.");
                }
            }
        } catch (Resources.NotFoundException e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
            baseDataDir.delete();
            // Returning here skips the library load, so isSupportRecord stays false and the query
            // methods keep returning false or 0.
            return;
        } catch (IOException e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
            baseDataDir.delete();
            return;
        }

        loadCoreLibrary(mContext);

        // Any native result of 0 or more counts as supported; for example 0 enables recording, and
        // -1 disables it and skips onRecordingPrepared.
        isSupportRecord = recordJNI.supportRecord() > -1;
        if (isSupportRecord)
            onRecordingPrepared();   //若支持录像，初始化成功回调
    }

    /**
     * Loads the native library by absolute path from the unpacked folder and stores the outcome in
     * Recorder.isLoadSystemLib, which is false when the file is missing or linking fails.
     */
    private static void loadCoreLibrary(Context context) {
        LogUtils.i("load librecplay.so");
        try {
            String reclibPath = context.getFilesDir() + File.separator
                    + "V1.0.20_1429"
                    + "/librecplay/libs/armeabi-v7a/librecplay.so";

            File f = new File(reclibPath);
            if (f.exists()) {
                System.load(reclibPath);
                Recorder.isLoadSystemLib = true;
            } else {
                LogUtils.e("librecplay.so not exists. [path=" + reclibPath + "]");
                Recorder.isLoadSystemLib = false;
            }
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e("load librecplay.so failed , " + e.getMessage());
            Recorder.isLoadSystemLib = false;
        }

    }

    @Override
    public void release() {
        // An active or paused session is discarded through stopRecordingByError, which cancels the
        // timer and clears the file instead of finishing it normally.
        if (isRecording() || isPaused()) {
            this.stopRecordingByError();
        }
        this.timer = null;
        this.timerTask = null;
    }

    @Override
    public boolean startRecording(String recordName) {
        // The base class decides first; a false result is returned unchanged, so native start
        // happens only after it accepts.
        boolean ret=super.startRecording(recordName);
        LogUtils.i("test","Recording now !  ret == "+ret);
        if(ret){
            if(isRecording()){
                LogUtils.i(TAG, "Recording now !");
                return true;
            }else{
                RecordConfig config = RecordConfig.getConfig(mContext);
                LogUtils.i(TAG , "startRecording config = " +  config.toString());

                recordJNI.set("videoDefinition", config.videoQuality);
                recordJNI.set("audioEnable",
                        config.audioEnable ? "1" : "0");
                recordJNI.set("filePath", recordName);

                boolean started = recordJNI.startRecording();
                LogUtils.i(TAG , "startRecording = " +  started);

                if (started) {
                    startTime = System.currentTimeMillis();
                    // A leftover timer is cancelled before a new one is made, so two tickers never
                    // call checkStatus together.
                    if (timer != null) {
                        this.timer.cancel();
                        this.timer = null;
                    }

                    this.timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            checkStatus();
                        }
                    };
                    // First tick after one second, then one per second, on the Timer's own thread.
                    timer.scheduleAtFixedRate(timerTask, 1 * 1000L, 1 * 1000L);
                    onRecordingStarted();

                    //添加录像到录像库
                    File videoFile = new File(recordName);
                    Video video = new Video();
                    // The display name is the file name without its extension; for example
                    // "/x/clip1.mp4" gives "clip1".
                    video.setVideoName(videoFile.getName().substring(0, videoFile.getName().lastIndexOf(".")));
                    video.setVideoUrl(recordName);
                    ShareManager.addDataToDb(video);
                    return true;
                } else {
                    onRecordingFailed(0,
                            "RECORD_STATE_ERROR [" + started + "]");
                    return false;
                }

            }

        }
        return ret;
    }

    /**
     * 录制计时
     */
    private void checkStatus() {
        // If the native side has stopped without a stop call, the ticker cancels itself and
        // reports failure code 1.
        boolean record = recordJNI.isRecord();
        if (!record) {
            try {
                if (timer != null)
                    timer.cancel();

                if (timerTask != null)
                    timerTask.cancel();
            } catch (Exception e) {
            } finally {
                timerTask = null;
                timer = null;
            }

            onRecordingFailed(1, "");
        } else {
            int time = recordJNI.getRecordTime();
            onRecordingTime(time);

            // 剩余空间小于100M则停止录像
            if (time % 60 == 0 && AndroidUtils.getSDAvailableSize() < 100) {
                onRecordingWarning(10,
                        "AVAILABLE_SDCARD_TOO_LOW [" + 100 + "M]");
                this.stopRecording();
            }
        }
    }

    @Override
    public boolean pauseRecording() {
        boolean ret= super.pauseRecording();
        if(ret){
            recordJNI.pauseRecording();
            if (timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
            }
            // Saved so resumeRecording can shift startTime by the paused span.
            pauseTime = System.currentTimeMillis();
            return true;
        }
        return ret;
    }

    @Override
    public boolean resumeRecording() {
        boolean ret=super.resumeRecording();
        if(ret){
            recordJNI.resumeRecording();


            // Shifting the start forward excludes the pause; for example start 10000, pause 15000,
            // resume 18000 gives startTime 13000.
            startTime+=System.currentTimeMillis()-pauseTime;

            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }

            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
            }

            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    checkStatus();
                }
            };
            timer.scheduleAtFixedRate(timerTask, 1 * 1000L, 1 * 1000L);

            return true;
        }
        return ret;
    }

    @Override
    public boolean stopRecording() {
        boolean ret=super.stopRecording();
        // The native stop and timer cleanup run only when the base class returns false; both
        // outcomes then return true, with a failed native stop clearing the file and reporting
        // code 1.
        if(!ret){
            boolean stopped = recordJNI
                    .stopRecording();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (stopped) {
                onRecordingStopped();
                return true;
            } else {
                clearFile();
                onRecordingFailed(1,
                        "CODE_STOP_FAIL [" + stopped + "]");
                return true;
            }
        }
        return ret;
    }

    /**
     * Cancels the ticker and clears the file without asking the native recorder to stop or firing
     * onRecordingStopped.
     */
    private void stopRecordingByError() {
        LogUtils.i("stopRecordingByError");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        clearFile();
    }

    @Override
    public boolean isRecording() {
        if (!isSupportRecord) {
            LogUtils.i(TAG, "isRecording isSupportRecord not initialize");
            return false;
        }
        return recordJNI.isRecord();
    }

    @Override
    public boolean isPaused() {
        if (!isSupportRecord) {
            LogUtils.i(TAG, "isPaused isSupportRecord not initialize");
            return false;
        }
        return recordJNI.isPause();
    }

    @Override
    public int isSupported() {
        // Unlike the other queries, this always asks the native side, even before initialize has
        // run.
        return recordJNI.supportRecord();
    }

    @Override
    public boolean isHDSupported() {
        if (!isSupportRecord) {
            LogUtils.i(TAG, "isHDSupported isSupportRecord not initialize");
            return false;
        }
        return recordJNI.supportHDRecord();
    }

    @Override
    public long getRecordTime() {
        if (!isSupportRecord) {
            LogUtils.i(TAG, "isHDSupported isSupportRecord not initialize");
            return 0;
        }

        return recordJNI != null ? recordJNI.getRecordTime() : 0;
    }
}
