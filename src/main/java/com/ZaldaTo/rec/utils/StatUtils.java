/*
 * Forwards statistics calls to StatService only when its class can be loaded and
 * RecPlay.USE_BAIDU_STAT is true; otherwise every method does nothing. That decision is made once
 * in the static initializer and kept in isStatLoad. initialize sets the app key, sets the package
 * name as the saved channel, picks sending at app start and turns on debug logging, while
 * exception capture is enabled separately through setException.
 */
package com.ZaldaTo.rec.utils;

import android.app.Activity;
import android.content.Context;

import com.ZaldaTo.rec.RecPlay;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

/**
 * com.ZaldaTo.rec.utils
 * <p/>
 * @Description 百度统计工具类
 */
public class StatUtils {
    private static boolean isStatLoad = false;
    private static final String TAG = StatUtils.class.getSimpleName();

    static {
        try {
            // Class.forName checks for the library by name, so a missing library only sets the
            // flag to false instead of failing at the first StatService call.
            Class.forName("com.baidu.mobstat.StatService");
            isStatLoad = true;
        } catch (ClassNotFoundException e) {
            LogUtils.d(TAG, "ClassNotFoundException : e = " + e.getMessage());
            isStatLoad = false;
        }
        isStatLoad = isStatLoad && RecPlay.USE_BAIDU_STAT;
        LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
    }

    public static void initialize(Context context) {
        setAppKey("YOUR_BAIDU_STAT_APP_KEY");
        setAppChannel(context, context.getPackageName(), true);
        setSendLogStrategy(context);
        setLog(context);
    }

    private static void setAppKey(String key) {
        if (isStatLoad) {
            // The key itself is masked in the log.
            LogUtils.d(TAG, "setAppKey : key = ******");
            StatService.setAppKey(key);
        }
    }

    private static void setAppChannel(Context context, String channel, boolean isSave) {
        if (isStatLoad) {
            LogUtils.d(TAG, "setAppChannel : Channel = " + channel + ", isSave == " + isSave);
            StatService.setAppChannel(context, channel, isSave);
        }
    }

    private static void setSendLogStrategy(Context context) {
        if (isStatLoad) {
            // Logs are sent when the app starts.
            StatService.setSendLogStrategy(context, SendStrategyEnum.APP_START, 1, false);
        }
    }

    private static void setLog(Context context) {
        if (isStatLoad) {
            // 开启调试日志
            StatService.setDebugOn(true);
        }
    }

    public static void setException(Context context) {
        if (isStatLoad) {
            // 开启异常捕获
            StatService.setOn(context, 1);
        }
    }

    /**
     * 百度统计计数事件
     * @param context   上下文
     * @param eventId   事件ID
     * @param label     标签
     */
    public static void onEvent(Context context, String eventId, String label) {
        if (isStatLoad) {
            StatService.onEvent(context, eventId, label);
        }
    }

    public static void onResume(Context context) {
        if (isStatLoad) {
            // When the library is active, context must be an Activity or the cast throws
            // ClassCastException; the same holds for onPause.
            StatService.onResume((Activity) context);
        }
    }

    public static void onPause(Context context) {
        if (isStatLoad) {
            StatService.onPause((Activity) context);
        }
    }
}
