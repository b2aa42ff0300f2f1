/*
 * Coordinates video uploads through a single manager instance, created as SdkShareV2Manager, which
 * owns a shared blocking queue, three UploadTaskThread workers that are each given that queue and
 * this manager, a map of active upload tasks keyed by video id, and a static VideoDb holding each
 * video's status and progress. publishVideo uses the file's MD5 as the video id and stores the
 * title and description, then startShare either reports an already finished upload, ignores one
 * already queued or running, or queues the video and marks it PREING. The onUpload* callbacks
 * update the db where needed and forward each event to every registered listener. initialize must
 * run after construction and before any share call, because the queue stays null until then;
 * release undoes it. Subclasses supply getVideoStatus.
 */
package com.ZaldaTo.rec;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ZaldaTo.rec.db.VideoDb;
import com.ZaldaTo.rec.share.BaseUploadTask;
import com.ZaldaTo.rec.share.SdkShareV2Manager;
import com.ZaldaTo.rec.test.UploadTaskThread;
import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.MD5Utils;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.ZaldaTo.rec.utils.StatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class ShareManager implements RecPlay.Sharer.SharerListener {
    
    /**
     * Created on the first getInstance call and cleared by release.
     */
    private static ShareManager manager = null;
    /**
     * Copy-on-write, so the callback loops iterate over a snapshot while listeners are added or
     * removed from other threads.
     */
    private List<RecPlay.Sharer.SharerListener> shareListeners = new CopyOnWriteArrayList<RecPlay.Sharer.SharerListener>();
    /**
     * Active upload tasks keyed by video id; this class only reads, stops and removes entries, and
     * getUploadTaskMaps exposes the map for adding them.
     */
    private Map<String, BaseUploadTask> mUploadTaskMaps = new ConcurrentHashMap<String, BaseUploadTask>();
    /**
     * Stays null until initTask runs, so startShare, removeVideo and clearLinkedBlockingQueue need
     * initialize to have been called first.
     */
    private LinkedBlockingQueue<Video> mQueue = null;
    private final int THREAD_NUM = 3;
    private UploadTaskThread[] threads = new UploadTaskThread[THREAD_NUM];
    /**
     * Defaults to 6; setAutoRecordNum only accepts positive replacements, and because the field is
     * static the value is shared across instances.
     */
    protected static int sAutoRecordNum = 6;
    protected Context mContext;
    /**
     * Static so the static helpers can reach it; every helper checks for null, so after release
     * they do nothing or return null, 0 or false.
     */
    private static VideoDb sVideoDb;
    
    /**
     * Later calls ignore the context argument and return the existing instance until release
     * clears it.
     */
    protected static ShareManager getInstance(Context context) {
        if (null == manager) {
            manager = new SdkShareV2Manager(context);
        }
        
        return manager;
    }
    /**
     * A failure to start UploadService is only logged. The readable database is opened right away,
     * so the create-or-upgrade step logged below happens here rather than on the first query.
     */
    protected ShareManager(Context context) {
        mContext = context;
        try {
            context.startService(new Intent(context, UploadService.class));
        } catch (Exception e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        }
        sVideoDb = new VideoDb(mContext);
        sVideoDb.getVideoDbHelper(mContext).getReadableDatabase();
        LogUtils.i("create or updata video db!");
    }
    
    protected void initialize() {
        initTask();
    }
    
    /**
     * The contains check keeps a listener from being registered twice, so it is never notified
     * twice per event.
     */
    protected void addShareListener(RecPlay.Sharer.SharerListener shareListener) {
        if (!shareListeners.contains(shareListener)) {
            shareListeners.add(shareListener);
        }
    }
    
    protected void removeShareListener(RecPlay.Sharer.SharerListener shareListener) {
        if (!shareListeners.isEmpty() && shareListeners.contains(shareListener)) {
            shareListeners.remove(shareListener);
        }
    }
    
    
    /**
     * The id is derived from the file's content, so republishing the same file yields the same id
     * and reuses its db row. A new Video is built only when the db has no row for it, with an
     * empty name if the file is missing. The id is returned even when startShare reports a
     * failure.
     */
    protected String publishVideo(String videoPath, String title, String desc) {
        
        String videoId = MD5Utils.getFileMd5(videoPath);
        Video video = getVideoInfo(videoId);
        if (null == video) {
            video = new Video();
            video.setVideoId(videoId);
            File file = new File(videoPath);
            video.setVideoName(file.exists() ? file.getName() : "");
            video.setVideoUrl(videoPath);
        }
        video.setVideoTitle(title);
        video.setVideoDesc(desc);
        updateDbBeforeUpload(title, desc, videoId);
        startShare(video);

        return videoId;
    }
    
    /**
     * An empty or null id pauses everything: the queue is cleared and each active task is told to
     * stop. For a single id, an active task is stopped and dropped from the map.
     */
    protected void pausePublishVideo(String videoId) {
        if (TextUtils.isEmpty(videoId)) {
            clearLinkedBlockingQueue();
            for (BaseUploadTask task : mUploadTaskMaps.values()) {
                task.stopUpload();
            }
            return;
        }

        Video video = RecPlay.Sharer.getVideoInfo(videoId);
        if (mUploadTaskMaps.containsKey(videoId)) {
            BaseUploadTask task = mUploadTaskMaps.get(videoId);
            task.stopUpload();
            mUploadTaskMaps.remove(videoId);
        } else if (null != video && video.getShareType() == ShareType.PREING.value()) {
            if (removeVideo(videoId)) {
                updataVideoStatus(video.getVideoId(), ShareType.UNKNOW.value());
                onUploadPaused(videoId);
            }
        }
    }
    
    /**
     * An empty or null id restarts every unfinished video in the db; otherwise only the given one.
     * Videos that already have a task or are still queued are skipped, so no video gets two
     * entries.
     */
    protected void resumePublishVideo(String videoId) {
        
        if (TextUtils.isEmpty(videoId)) {
            List<Video> videos = getUnFinishedFileList();
            if (null != videos) {
                for (Video video : videos) {
                    String temp = video.getVideoId();
                    if (!mUploadTaskMaps.containsKey(temp) && !isUploading(temp)) {
                        startShare(video);
                    }
                }
            }
        } else {
            if (!mUploadTaskMaps.containsKey(videoId) && !isUploading(videoId)) {
                Video video = getVideoInfo(videoId);
                if (null != video) {
                    startShare(video);
                }
            }
        }
    }
    
    protected List<Video> getUnFinishedFileList() {
        List<Video> videos = null;
        if (null != sVideoDb) {
            videos = sVideoDb.getUnFinishVideoList();
        }
        return videos;
    }
    
    /**
     * Only a status other than ERROR, FINISH and UNKNOW counts; the video must then be in the
     * queue or the task map. For example, status PREING with the video queued gives true, while
     * status FINISH gives false even if a task is still mapped.
     */
    public boolean isUploading(String videoId) {
        
        boolean exist = false;
        int status = getVideoStatus(videoId);
        LogUtils.d("test", "videoId == " + videoId + ", status == " + status);
        if (status != ShareType.ERROR.value() && status != ShareType.FINISH.value() &&
           status != ShareType.UNKNOW.value()) {
            if (null != mQueue) {
                // Iterating a LinkedBlockingQueue doesn't throw while the worker threads take from
                // it concurrently.
                for (Video queued : mQueue) {
                    exist |= queued.getVideoId().equals(videoId);
                }
            }
            exist |= null != mUploadTaskMaps && mUploadTaskMaps.containsKey(videoId);
        }
        
        LogUtils.d("test", "uploading == " + exist);
        
        return exist;
    }
    
    /**
     * Asks each worker thread to quit, then closes the db and drops the instance, so the next
     * getInstance builds a new one with a fresh db.
     */
    protected void release() {
        clearTasks();
        if (null != sVideoDb) {
            sVideoDb.closeDb();
            sVideoDb = null;
        }
        manager = null;
    }
    
    /**
     * Returns false only when the path is empty or the file is missing; both report error -2
     * through onUploadFailed.
     */
    protected boolean startShare(Video video) {
        boolean b = false;
        String videoId = video.getVideoId();
        String videoUrl = video.getVideoUrl();
        if (TextUtils.isEmpty(videoUrl)) {
            onUploadFailed(videoId, -2, "SHARE_FILE_NOT_EXISTS");
        } else {
            File file = new File(videoUrl);
            if (!file.exists()) {
                onUploadFailed(videoId, -2, "SHARE_FILE_NOT_EXISTS");
            } else {
                Video fileStatus = getVideoInfo(video.getVideoId());
                // A video already uploaded is reported as prepared, with its stored share url, and
                // then as completed, which also deletes its db row.
                if (null != fileStatus && fileStatus.getShareType() == ShareType.FINISH.value()) {
                    onUploadPrepared(videoId, fileStatus.getVideoShareUrl());
                    onUploadCompleted(videoId);
                    b = true;
                } else if (isUploading(videoId)) {
                    b = true;
                } else {
                    // The default LinkedBlockingQueue is unbounded, so offer succeeds. Setting
                    // PREING lets isUploading find the queued video and lets pausePublishVideo
                    // pull it back out.
                    if (mQueue.offer(video)) {
                        updataVideoStatus(video.getVideoId(), ShareType.PREING.value());
                        onUploadPreparing(video.getVideoId());
                    }
                    b = true;
                } 
            }
        }
        
        return b;
    }

    /**
     * Drops the task entry, notifies the listeners and records a stat event; the db status is not
     * changed here.
     */
    public void onUploadFailed(String videoId, int errCode, String errMsg) {
        LogUtils.e("onUploadFailed" + " videoId = " + videoId + ", errorCode = " + errCode + ", errorMsg = " + errMsg);
        
        if (mUploadTaskMaps.containsKey(videoId)) {
            mUploadTaskMaps.remove(videoId);
        }

        if (null != shareListeners) {
            for (RecPlay.Sharer.SharerListener shareListener : shareListeners) {
                if (null != shareListener) {
                    shareListener.onUploadFailed(videoId, errCode, errMsg);
                }
            }
        }
           
        StatUtils.onEvent(mContext, "RecPlay_Num_of_Upload_Failed", 
                "Num_of_Upload_Failed");
    }

    public void onUploadPreparing(String videoId) {
        LogUtils.d("onUploadPreparing" + " videoId = " + videoId);
        
        if (null != shareListeners) {
            for (RecPlay.Sharer.SharerListener shareListener : shareListeners) {
                if (null != shareListener) {
                    shareListener.onUploadPreparing(videoId);
                }
            }
        }
    }

    public void onUploadPrepared(String videoId, String shareUrl) {
        LogUtils.d("onUploadPrepared" + " videoId = " + videoId + " , url = " + shareUrl);
        
        if (null != shareListeners) {
            for (RecPlay.Sharer.SharerListener shareListener : shareListeners) {
                if (null != shareListener) {
                    shareListener.onUploadPrepared(videoId, shareUrl);
                }
            }
        }
    }

    /**
     * The db stores the progress truncated to an int (42.7 is stored as 42), while listeners
     * receive the float.
     */
    public void onUploadProgress(String videoId, float progress) {
        LogUtils.d("onUploadProgress" + " videoId = " + videoId + " , progress = " + progress);
        updateDbWithUpload(videoId, (int)progress);
        if (null != shareListeners) {
            for (RecPlay.Sharer.SharerListener shareListener : shareListeners) {
                if (null != shareListener) {
                    shareListener.onUploadProgress(videoId, progress);
                }
            }
        }
    }

    public void onUploadStarted(String videoId) {
        LogUtils.d("onUploadStarted" + " videoId = " + videoId);
        
        if (null != shareListeners) {
            for (RecPlay.Sharer.SharerListener shareListener : shareListeners) {
                if (null != shareListener) {
                    shareListener.onUploadStarted(videoId);
                }
            }
        }
    }

    /**
     * Deletes the db row, and the file at the path deleteDb returns, before listeners are told.
     */
    public void onUploadCompleted(String videoId) {
        LogUtils.i("onUploadCompleted" + " videoId = " + videoId);
        deleteAndUpdateDb(videoId);
        if (null != shareListeners) {
            for (RecPlay.Sharer.SharerListener shareListener : shareListeners) {
                if (null != shareListener) {
                    shareListener.onUploadCompleted(videoId);
                }
            }
        }
    }

    public void onUploadPaused(String videoId) {
        LogUtils.i("onUploadPaused" + " videoId = " + videoId);
        
        if (mUploadTaskMaps.containsKey(videoId)) {
            mUploadTaskMaps.remove(videoId);
        }
        
        if (null != shareListeners) {
            for (RecPlay.Sharer.SharerListener shareListener : shareListeners) {
                if (null != shareListener) {
                    shareListener.onUploadPaused(videoId);
                }
            }
        }
    }
    
    /**
     * For id "abc" this returns SHARE_HOST followed by "/video/play/abc"; a null or empty id gives
     * null.
     */
    public String getShareUrl(String videoId) {
        if (TextUtils.isEmpty(videoId)) {
            return null;
        } else {
            return new StringBuilder(Constants.SHARE_HOST).append("/video/play/").append(videoId).toString();
        }
    }

    /**
     * All three workers consume the same queue and receive this manager, and they are named
     * UploadTaskThread0 to UploadTaskThread2.
     */
    private void initTask() {
        mQueue = new LinkedBlockingQueue<Video>();
        for (int i = 0; i < THREAD_NUM; i++) {
            threads[i] = new UploadTaskThread(mQueue, this, mContext);
            threads[i].setName("UploadTaskThread" + i);
            threads[i].start();
        }
    }
    
    /**
     * Only calls quitTask on each created thread; the array entries are kept.
     */
    private void clearTasks() {
        for (int i = 0; i < THREAD_NUM; i++) {
            if (null != threads[i]) {
                threads[i].quitTask();
            }
        }
    }
    
    /**
     * Removes the first queued video with a matching id, using the iterator's remove, and reports
     * whether one was found.
     */
    private boolean removeVideo(String videoID) {
        boolean isClear = false;
        for (Iterator<Video> iterator = mQueue.iterator(); iterator.hasNext();) {
            Video videoTarget = iterator.next();
            if (videoTarget.getVideoId().equals(videoID)) {
                iterator.remove();
                isClear = true;
                break;
            }
        }
        return isClear;
    }
    
    public void clearLinkedBlockingQueue() {
        mQueue.clear();
    }
    
    /**
     * With no context the check is skipped and true is returned; otherwise AndroidUtils decides,
     * using the user's setting on uploading over non-Wi-Fi networks.
     */
    public boolean checkNetwork(String videoId) {
        if (null != mContext) {
            boolean isNotWifiUpload = PreferencesUtils.isNotWifiCanUpload(mContext);
            if (!AndroidUtils.checkNetWork(mContext, isNotWifiUpload)) {
                return false;
            }
        }
        return true;
    }

    public Map<String, BaseUploadTask> getUploadTaskMaps() {
        return mUploadTaskMaps;
    }
    
    /**
     * Deletes the file if it is present; a missing or empty path is only logged.
     */
    private void removeVideoIcon(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            } else {
                LogUtils.e("the iconPath of file is not existed!");
            }
        } else {
            LogUtils.e("the iconPath is null!");
        }
    }
    
    protected void setAutoRecordNum(int num) {
        if (num <= 0) {
            LogUtils.e("set auto record num error: num == " + num);
        } else {
            LogUtils.i("set auto record num successful: num == " + num);
            sAutoRecordNum = num;
        }
    }
    
    protected static int getAutoRecordNum() {
        return sAutoRecordNum;
    }
    
    private void updateDbBeforeUpload(String title, String desc, String videoId) {
        if (null != sVideoDb) {
            sVideoDb.updateDbBeforeUpload(title, desc, videoId);
        }
    }
    
    protected void updateDbForShareUrl(String shareUrl, String videoId) {
        if (null != sVideoDb) {
            sVideoDb.updateDbForShareUrl(shareUrl, videoId);
        }
    }
    
    /**
     * Deletes the row for the id; when deleteDb returns a non-empty path, that file is deleted
     * too.
     */
    protected void deleteAndUpdateDb(String videoId) {
        LogUtils.d("test", "deleteAndUpdateDb");
        String path = null;
        if (null != videoId && null != sVideoDb) {
            path = sVideoDb.deleteDb(videoId);
        }
        if (!TextUtils.isEmpty(path)) {
            removeVideoIcon(path);
        }
    }
    
    /**
     * Returns 0 when there is no db.
     */
    protected static int getNumWithAutoRecord() {
        int num = 0;
        if (null != sVideoDb) {
            num = (int) sVideoDb.quaryVideoWithAutoRecord();
        }
        return num;
    }
    
    protected static void addDataToDb(Video video) {
        if (null != sVideoDb) {
            sVideoDb.insertVideoFromRecord(video);
        }
    }
    
    protected void updateDbWithUpload(String videoId, int videoProgress) {
        if (null != sVideoDb) {
            sVideoDb.updateDbWithUpload(videoId, videoProgress);
        }
    }
    
    protected static void updateDbWithRecorded(Video video) {
        if (null != sVideoDb) {
            sVideoDb.updateDbWithRecorded(video);
        }
    }
    
    /**
     * Returns whatever list VideoDb.deleteEarliestAutoVideo gives back, or null when there is no
     * db.
     */
    public static List<String> deleteDataWithEarliest(int num) {
        List<String> videoUrls = null;
        if (null != sVideoDb) {
            videoUrls = sVideoDb.deleteEarliestAutoVideo(num);
            LogUtils.d("test", "videoPath.size === " + videoUrls.size());
        }
        return videoUrls;
    }
    
    public static void renameAndUpdateDb(String videoId, String newName) {
        if (null != sVideoDb) {
            sVideoDb.updataVideoWithRename(videoId, newName);
        }
    }
    
    public static void deleteAndUpdateDbByPath(String videoPath) {
        if (null != videoPath && null != sVideoDb) {
            sVideoDb.deleteDbByPath(videoPath);
        }
    }
    
    public static String getVideoName(String videoId) {
        return (null != sVideoDb) ? sVideoDb.quaryVideoName(videoId) : null;
    }
    
    public static void updateDbWithHandRecord() {
        if (null != sVideoDb) { 
            sVideoDb.updateVideoWithHandRecord("0");
        }
    }
    
    public List<Video> getVideoFromDb() {
        List<Video> videos = null;
        if (null != sVideoDb) {
            videos = sVideoDb.quaryVideoForNative(0);
        }
        return videos;
    }
    
    protected Video getVideoInfo(String videoId) {
        Video video = null;
        if (null != sVideoDb) {
            video = sVideoDb.quaryVideoInfo(videoId);
        }
        return video;
    }

    /**
     * Starts from an empty list, so with no db or no rows the result is null rather than an
     * exception.
     */
    public Video getLastVideo() {
        List<Video> videos = new ArrayList<Video>();
        if (null != sVideoDb) {
            videos = sVideoDb.quaryVideoForNative(1);
        }
        
        return videos.size() > 0 ? videos.get(0) : null;
    }
    
    public static List<String> getShowNameOfVideo() {
        List<String> videoName = null;
        if (null != sVideoDb) {
            videoName = sVideoDb.quaryVideoNameForShow();
        }
        return videoName;
    }
    
    protected List<String> getVideoIds() {
        List<String> videosInfo = null;
        if (null != sVideoDb) {
            videosInfo = sVideoDb.quaryMd5();
        }
        return videosInfo;
    }
    
    protected void addVideoFormSDCard(Video video) {
        if (null != sVideoDb) {
            sVideoDb.insertVideoFormSDCard(video);
        }
    }
    
    protected List<String> getVideoNames() {
        List<String> videoNames = null;
        if (null != sVideoDb) {
            videoNames = sVideoDb.quaryVideoNames();
        }
        return videoNames;
    }
    
    protected List<String> getVideoUrls() {
        List<String> videoUrls = null;
        if (null != sVideoDb) {
            videoUrls = sVideoDb.quaryVideoUrls();
        }
        return videoUrls;
    }
    
    public static int getVideoUploadProgress(String videoId) {
        int num = 0;
        if (null != sVideoDb) {
            num = sVideoDb.quaryVideoUploadProgress(videoId);
        }
        return num;
    }
    
    public void updataVideoStatus(String videoId, int status) {
        if (null != sVideoDb) {
            sVideoDb.updateVideoUploadStatus(videoId, status);
        }
    }
    
    public boolean isVideoExist(String videoId) {
        return null != sVideoDb ? sVideoDb.isExist(videoId) : false;
    }
    
    /**
     * isUploading compares this status against the ShareType values.
     */
    protected abstract int getVideoStatus(String videoId);
}
