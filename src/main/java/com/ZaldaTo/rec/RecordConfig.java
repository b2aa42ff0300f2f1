package com.ZaldaTo.rec;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.rec.utils.PreferencesUtils;

/**
 * Recording settings kept in PreferencesUtils: the video quality handed to the native recorder
 * as "videoDefinition" and whether sound is recorded.
 */
public class RecordConfig {
    /**
     * Base folder of the recordings. RecPlay.initialize replaces a leading "/sdcard/" with the real
     * external storage root. It must end with a separator, because getDefaultDir appends the
     * package name directly.
     */
    public static String DEFAULT_PATH = "/sdcard/recplay/";

    public static final String DEFAULT_VIDEO_QUALITY = "hd";

    private static final String KEY_VIDEO_QUALITY = "record_video_quality";
    private static final String KEY_AUDIO_ENABLE = "record_audio_enable";

    /** "hd" by default; "uhd" asks for the higher quality. */
    public String videoQuality = DEFAULT_VIDEO_QUALITY;
    public boolean audioEnable = true;

    /**
     * A missing or empty stored quality reads as the default, so videoQuality is never null here.
     */
    public static RecordConfig getConfig(Context context) {
        RecordConfig config = new RecordConfig();
        String quality = PreferencesUtils.getString(context, KEY_VIDEO_QUALITY, DEFAULT_VIDEO_QUALITY);
        config.videoQuality = TextUtils.isEmpty(quality) ? DEFAULT_VIDEO_QUALITY : quality;
        config.audioEnable = PreferencesUtils.getBoolean(context, KEY_AUDIO_ENABLE, true);
        return config;
    }

    public void saveConfig(Context context) {
        PreferencesUtils.putString(context, KEY_VIDEO_QUALITY,
                TextUtils.isEmpty(videoQuality) ? DEFAULT_VIDEO_QUALITY : videoQuality);
        PreferencesUtils.putBoolean(context, KEY_AUDIO_ENABLE, audioEnable);
    }

    @Override
    public String toString() {
        return "RecordConfig{videoQuality=" + videoQuality + ", audioEnable=" + audioEnable + "}";
    }
}
