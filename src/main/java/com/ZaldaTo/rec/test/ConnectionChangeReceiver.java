package com.ZaldaTo.rec.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.share.BaseUploadTask;
import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.ToastUtil;

/**
 * Pauses the uploads when the network is lost: the waiting videos leave the queue and every running
 * task stops before its next chunk. Resuming is left to UploadService.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private final ShareManager mManager;

	public ConnectionChangeReceiver(ShareManager manager) {
		mManager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mManager == null) {
			return;
		}
		if (!AndroidUtils.isConnect(context)) {
			LogUtils.i("network lost, pause uploads");
			ToastUtil.noConnectToast(context);
			mManager.clearLinkedBlockingQueue();
			for (BaseUploadTask task : mManager.getUploadTaskMaps().values()) {
				task.stopUpload();
			}
		}
	}
}
