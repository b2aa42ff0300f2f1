/*
 * Uploads a recorded video to the app's own API in chunks by overriding the resumable-upload hooks
 * of UploadTask. The constructor restores the block indices already sent, and
 * getFromUploadedBlocks lets the upload flow look them up. buildHttpEntity builds each multipart
 * request that is posted to the URL from getBlkUrl, and validateCrc32 judges each reply by the
 * server's JSON result.
 */
package com.ZaldaTo.rec.test;

import android.text.TextUtils;

import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.http.Result;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.google.gson.Gson;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask;
import com.qiniu.rs.ChunkUploadCallRet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class YoushixiuTask extends UploadTask {

	private String key;
	private File mVideoFile;

	public YoushixiuTask(ShareManager manager, Video uploadingFile, List<Integer> uploadedBlocks) {
		super(manager, uploadingFile);
		key = uploadingFile.getVideoId();

		String videoPath = mShareFile.getVideoUrl();
		mVideoFile = new File(videoPath);
		if (uploadedBlocks != null && !uploadedBlocks.isEmpty()) {
			mUploadedBlocks = new ArrayList<SliceUploadTask.Block>();
			for (Integer item : uploadedBlocks) {
				// Only the saved index is restored; the block's other fields are left null or
				// zero.
				SliceUploadTask.Block block = new SliceUploadTask.Block(item, null, 0L, null);
				mUploadedBlocks.add(block);
			}
		}

		mBlockSize = mChunkSize;
	}

	private List<SliceUploadTask.Block> mUploadedBlocks;

	@Override
	protected SliceUploadTask.Block getFromUploadedBlocks(int idx) {
		// Linear search by index; returns null when nothing was restored or when this index was
		// not sent before.
		if (mUploadedBlocks != null) {
			for (SliceUploadTask.Block b : mUploadedBlocks) {
				if (idx == b.getIdx()) {
					return b;
				}
			}
		}

		return null;
	}

	@Override
	protected boolean validateCrc32(ChunkUploadCallRet ret, long crc32) {
		// A chunk counts as accepted only when the HTTP call succeeded and the JSON body, parsed
		// into Result, reports success; a failed call returns false.
		if (ret.isOk()) {
			String response = ret.getResponse();
			Gson gson = new Gson();
			Result rs = gson.fromJson(response, Result.class);
			return rs.isSuccess();
		}

		return ret.isOk();
	}

	@Override
	protected String getMkblkUrl(long blkLength) {
		return null;
	}

	@Override
	protected String getBlkUrl(ChunkUploadCallRet ret) {
		return Constants.API_HOST + "/video/upload_to_location";
	}

	@Override
	protected HttpEntity buildHttpEntity(int chunk, byte[] data) throws IOException {
		String name = mShareFile.getVideoNewName();
		// Falls back to the original video name when no new name is set.
		if (TextUtils.isEmpty(name))
			name = mShareFile.getVideoName();
		MultipartEntity entity = new MultipartEntity();
		HttpUtils.addCommonParams(RecPlay.context, entity);

		entity.addPart("name", new StringBody(name));
		long fileSize = mVideoFile.length();
		entity.addPart("size", new StringBody(String.valueOf(fileSize)));
		entity.addPart("md5key", new StringBody(mShareFile.getVideoId()));
		// A negative chunk index sends only the name, size and md5key fields, with no chunk
		// counters and no data.
		if (chunk >= 0) {
			// Ceiling division: for a 10-byte file and a chunk size of 4, (10 + 3) / 4 gives 3
			// chunks.
			long chunkCount = (fileSize + Conf.CHUNK_SIZE - 1) / Conf.CHUNK_SIZE;
			entity.addPart("chunks", new StringBody(String.valueOf(chunkCount)));
			entity.addPart("chunk", new StringBody(String.valueOf(chunk)));
			if (data != null) {
				ByteArrayBody body = new ByteArrayBody(data, "file");
				entity.addPart("file", body);
			}
		}

		return entity;
	}
}
