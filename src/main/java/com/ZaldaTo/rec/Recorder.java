package com.ZaldaTo.rec;

/**
 * JNI bridge to librecplay.so. SdkRecordManager loads the library and then sets isLoadSystemLib;
 * until then every call answers "not supported / not recording" (-1, false, 0) without touching
 * native code.
 */
public class Recorder {
    public static boolean isLoadSystemLib = false;

    private static Recorder sInstance;

    private Recorder() {
    }

    public static synchronized Recorder getInstance() {
        if (sInstance == null) {
            sInstance = new Recorder();
        }
        return sInstance;
    }

    /** 0 or more means the device can record. */
    public int supportRecord() {
        return isLoadSystemLib ? nativeSupportRecord() : -1;
    }

    public boolean supportHDRecord() {
        return isLoadSystemLib && nativeSupportHDRecord();
    }

    /** Keys used by the SDK: videoDefinition, audioEnable ("1"/"0"), filePath, plus metadata. */
    public void set(String key, String value) {
        if (isLoadSystemLib) {
            nativeSet(key, value);
        }
    }

    public boolean startRecording() {
        return isLoadSystemLib && nativeStartRecording();
    }

    public boolean stopRecording() {
        return isLoadSystemLib && nativeStopRecording();
    }

    public boolean pauseRecording() {
        return isLoadSystemLib && nativePauseRecording();
    }

    public boolean resumeRecording() {
        return isLoadSystemLib && nativeResumeRecording();
    }

    public boolean isRecord() {
        return isLoadSystemLib && nativeIsRecord();
    }

    public boolean isPause() {
        return isLoadSystemLib && nativeIsPause();
    }

    /** Recorded seconds, not counting paused time. */
    public int getRecordTime() {
        return isLoadSystemLib ? nativeGetRecordTime() : 0;
    }

    private native int nativeSupportRecord();

    private native boolean nativeSupportHDRecord();

    private native void nativeSet(String key, String value);

    private native boolean nativeStartRecording();

    private native boolean nativeStopRecording();

    private native boolean nativePauseRecording();

    private native boolean nativeResumeRecording();

    private native boolean nativeIsRecord();

    private native boolean nativeIsPause();

    private native int nativeGetRecordTime();
}
