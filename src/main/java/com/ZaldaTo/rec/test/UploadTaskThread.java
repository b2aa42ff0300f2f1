package com.ZaldaTo.rec.test;

import android.content.Context;

import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.http.UploadInfoResult;
import com.ZaldaTo.rec.share.BaseUploadTask;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.ZaldaTo.rec.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * One upload worker. It takes videos from the shared queue one at a time, asks the server which
 * chunks of the video it already holds and uploads the rest through a YoushixiuTask.
 */
public class UploadTaskThread extends Thread {
	// 获取已上传分块信息失败
	public static final int ERROR_GET_UPLOAD_INFO = -4;

	private final LinkedBlockingQueue<Video> mQueue;
	private final ShareManager mManager;
	private volatile boolean mQuit = false;

	/**
	 * The context is not needed here: the tasks reach the app through the manager.
	 */
	public UploadTaskThread(LinkedBlockingQueue<Video> queue, ShareManager manager, Context context) {
		mQueue = queue;
		mManager = manager;
	}

	/** Ends the loop. A video being uploaded right now is finished first. */
	public void quitTask() {
		mQuit = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!mQuit) {
			Video video;
			try {
				video = mQueue.take();
			} catch (InterruptedException e) {
				continue;
			}
			try {
				upload(video);
			} catch (Exception e) {
				// Nothing may end this thread but quitTask
				LogUtils.e(LogUtils.getStackTraceString(e));
			}
		}
		LogUtils.i(getName() + " quit");
	}

	private void upload(Video video) {
		String videoId = video.getVideoId();
		List<Integer> uploadedChunks = null;
		try {
			uploadedChunks = requestUploadedChunks(video);
		} catch (Exception e) {
			LogUtils.e(LogUtils.getStackTraceString(e));
		}
		if (uploadedChunks == null) {
			mManager.onUploadFailed(videoId, ERROR_GET_UPLOAD_INFO, "GET_UPLOAD_INFO_FAILED");
			return;
		}

		UploadTask task = new YoushixiuTask(mManager, video, uploadedChunks);
		Map<String, BaseUploadTask> tasks = mManager.getUploadTaskMaps();
		tasks.put(videoId, task);
		try {
			task.startUpload();
		} finally {
			// A newer task for the same video may have taken the slot meanwhile
			tasks.remove(videoId, task);
		}
	}

	/**
	 * The chunk indexes the server already holds for this video, or null when the request fails.
	 */
	private List<Integer> requestUploadedChunks(Video video) throws Exception {
		HttpPost post = new HttpPost(Constants.API_HOST + "/video/upload_to_location");
		post.setEntity(new YoushixiuTask(mManager, video, null).buildHttpEntity(-1, null));
		HttpResponse response = HttpUtils.getHttpClient().execute(post);
		UploadInfoResult result = HttpUtils.fromResponse(response, UploadInfoResult.class);
		if (result == null || !result.isSuccess()) {
			LogUtils.e("get upload info failed: " + result);
			return null;
		}
		List<Integer> chunks = new ArrayList<Integer>();
		List<String> held = result.getChunks();
		if (held != null) {
			for (String chunk : held) {
				chunks.add(Integer.valueOf(chunk.trim()));
			}
		}
		return chunks;
	}
}
