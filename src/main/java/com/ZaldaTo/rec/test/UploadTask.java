package com.ZaldaTo.rec.test;

import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.share.BaseUploadTask;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask;
import com.qiniu.rs.ChunkUploadCallRet;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Chunked upload of one video. The file is cut into blocks of mBlockSize bytes; blocks the server
 * already holds are skipped and every other block is posted on its own. Subclasses say where each
 * block goes, how it is packed and how a reply is checked. startUpload runs on the calling
 * (upload) thread.
 */
public abstract class UploadTask extends BaseUploadTask {
	// 网络不允许上传（无网络，或非 Wi-Fi 且用户不允许）
	public static final int ERROR_NETWORK_NOT_ALLOWED = -3;
	// 服务器拒绝某一块
	public static final int ERROR_UPLOAD_BLOCK_FAILED = -5;
	// 读文件或网络请求出错
	public static final int ERROR_UPLOAD_IO = -6;

	protected int mChunkSize = Conf.CHUNK_SIZE;
	protected int mBlockSize = Conf.CHUNK_SIZE;

	private volatile boolean mStopped = false;

	public UploadTask(ShareManager manager, Video file) {
		super(manager, file);
	}

	/** The block with this index if the server already holds it, otherwise null. */
	protected abstract SliceUploadTask.Block getFromUploadedBlocks(int idx);

	/** Whether the reply to one block means the block was taken. */
	protected abstract boolean validateCrc32(ChunkUploadCallRet ret, long crc32);

	protected abstract String getMkblkUrl(long blkLength);

	/** Where the next block goes; ret is the reply to the previous block, or null for the first. */
	protected abstract String getBlkUrl(ChunkUploadCallRet ret);

	protected abstract HttpEntity buildHttpEntity(int chunk, byte[] data) throws IOException;

	@Override
	public void startUpload() {
		String videoId = mShareFile.getVideoId();
		if (!mShareManager.checkNetwork(videoId)) {
			mShareManager.onUploadFailed(videoId, ERROR_NETWORK_NOT_ALLOWED, "NETWORK_NOT_ALLOWED");
			return;
		}
		mShareManager.onUploadStarted(videoId);

		File file = new File(mShareFile.getVideoUrl());
		long length = file.length();
		int blockCount = (int) ((length + mBlockSize - 1) / mBlockSize);
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(file, "r");
			ChunkUploadCallRet ret = null;
			for (int idx = 0; idx < blockCount; idx++) {
				// 暂停只在两块之间生效
				if (mStopped) {
					LogUtils.i("upload paused, videoId = " + videoId + ", next block = " + idx);
					mShareManager.onUploadPaused(videoId);
					return;
				}
				if (getFromUploadedBlocks(idx) == null) {
					long offset = (long) idx * mBlockSize;
					byte[] data = new byte[(int) Math.min(mBlockSize, length - offset)];
					in.seek(offset);
					in.readFully(data);

					HttpPost post = new HttpPost(getBlkUrl(ret));
					post.setEntity(buildHttpEntity(idx, data));
					HttpResponse response = HttpUtils.getHttpClient().execute(post);
					HttpEntity entity = response.getEntity();
					String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
					ret = new ChunkUploadCallRet(response.getStatusLine().getStatusCode(), body);

					CRC32 crc32 = new CRC32();
					crc32.update(data);
					if (!validateCrc32(ret, crc32.getValue())) {
						LogUtils.e("upload block " + idx + " failed: " + body);
						mShareManager.onUploadFailed(videoId, ERROR_UPLOAD_BLOCK_FAILED, "UPLOAD_BLOCK_FAILED");
						return;
					}
				}
				mShareManager.onUploadProgress(videoId, (idx + 1) * 100f / blockCount);
			}
		} catch (Exception e) {
			// IO errors, and also a reply that is not the expected JSON
			LogUtils.e(LogUtils.getStackTraceString(e));
			mShareManager.onUploadFailed(videoId, ERROR_UPLOAD_IO, "UPLOAD_IO_ERROR");
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtils.w(LogUtils.getStackTraceString(e));
				}
			}
		}

		mShareManager.onUploadPrepared(videoId, mShareManager.getShareUrl(videoId));
		mShareManager.onUploadCompleted(videoId);
	}

	/** The running upload stops before its next block and reports onUploadPaused. */
	@Override
	public void stopUpload() {
		mStopped = true;
	}
}
