/*
 * Extends ShareManager to record each upload lifecycle callback as a ShareType status on the
 * stored video before handing the callback to the base class. Most callbacks look the video up by
 * id with getVideoInfo and write the status only when it is found; onUploadPreparing writes
 * without a lookup. On completion the local video file is also removed from the media store and
 * from disk. getVideoStatus reads the stored share type back, giving UNKNOW for an id with no
 * record.
 */
package com.ZaldaTo.rec.share;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.ShareType;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.utils.LogUtils;

import java.io.File;
import java.util.List;

/**
 * 记录视频上传状态的分享管理类
 */
public class SdkShareV2Manager extends ShareManager {
    public SdkShareV2Manager(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void onUploadPrepared(String callbackVideoId, String shareUrl) {
        Video shareFile = getVideoInfo(callbackVideoId);
        if (shareFile != null) {
            // The status is written before the share URL, and both before the base callback runs,
            // so the stored record is current when the base class handles it.
            super.updataVideoStatus(callbackVideoId, ShareType.PREPARED.value());
            super.updateDbForShareUrl(shareUrl, callbackVideoId);
        }
        super.onUploadPrepared(callbackVideoId, shareUrl);
    }
    
    @Override
    public void onUploadStarted(String callbackVideoId) {
        Video shareFile = getVideoInfo(callbackVideoId);
        if (shareFile != null) {
            super.updataVideoStatus(callbackVideoId, ShareType.STARTUPLOAD.value());
        }
        super.onUploadStarted(callbackVideoId);
    }

    @Override
    public void onUploadFailed(String failedVideoId, int errorCode, String errorInfo) {
        Video shareFile = getVideoInfo(failedVideoId);
        if (shareFile != null) {
            super.updataVideoStatus(failedVideoId, ShareType.ERROR.value());
        }
        super.onUploadFailed(failedVideoId, errorCode, errorInfo);
    }
    
    @Override
    public void onUploadPaused(String callbackVideoId) {
        Video shareFile = getVideoInfo(callbackVideoId);
        if (shareFile != null) {
            super.updataVideoStatus(callbackVideoId, ShareType.PAUSE.value());
        }
        super.onUploadPaused(callbackVideoId);
    }

    @Override
    public int getVideoStatus(String videoId) {
        Video shareFile = getVideoInfo(videoId);
        if (shareFile != null) {
            return shareFile.getShareType();
        }
        return ShareType.UNKNOW.value();
    }

    @Override
    public void onUploadPreparing(String callbackVideoId) {
        // No lookup here, so the status write is attempted even for an id that getVideoInfo would
        // not find.
        super.updataVideoStatus(callbackVideoId, ShareType.PREING.value());
        super.onUploadPreparing(callbackVideoId);
    }

    @Override
    public void onUploadCompleted(String callbackVideoId) {
        Video shareFile = getVideoInfo(callbackVideoId);
        if (shareFile != null) {
            super.updataVideoStatus(callbackVideoId, ShareType.FINISH.value());
            // 上传完成后删除本地视频文件
            File file = new File(shareFile.getVideoUrl());
            if (file.exists()) {
                String absolutePath = file.getAbsolutePath();
                // Paths under the /sdcard shortcut are rewritten onto the external-storage root,
                // so /sdcard/a.mp4 becomes that root plus /a.mp4; the media store row is matched
                // by its exact DATA path.
                if (absolutePath.startsWith("/sdcard/")) {
                    absolutePath = absolutePath.replaceFirst("/sdcard",
                            Environment.getExternalStorageDirectory().getAbsolutePath());
                }
                // 从媒体库中移除
                ContentResolver resolver = mContext.getContentResolver();
                // The media store row is removed before the file, and it is removed whether or not
                // the file delete then succeeds.
                resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "= ?",
                        new String[] {
                            absolutePath
                        });
                // A failed delete is only logged; the FINISH status stays and the base callback
                // still runs.
                if (file.delete()) {
                    LogUtils.d("delete file success [url = " + absolutePath + "]");
                } else {
                    LogUtils.w("delete file failed [url,videoPath = " + absolutePath + ","
                            + shareFile.getVideoUrl() + "]");
                }
            }
        }
        super.onUploadCompleted(callbackVideoId);
    }

    @Override
    public List<Video> getUnFinishedFileList() {
        return super.getUnFinishedFileList();
    }

}
