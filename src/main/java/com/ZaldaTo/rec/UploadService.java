/*
 * Android service that keeps pending uploads in step with connectivity: onCreate registers a
 * receiver for connectivity broadcasts and runs checkAndUpload once, each broadcast runs it again,
 * and checkAndUpload pauses or resumes all uploads through RecPlay.Sharer. ShareManager's
 * constructor starts it, and onDestroy pauses every upload before unregistering the receiver.
 */
package com.ZaldaTo.rec;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.PreferencesUtils;

public class UploadService extends Service {
    private UploadBinder myBinder = new UploadBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }
    
    /**
     * Lets a client in the same process that binds to the service get the service object directly.
     */
    public class UploadBinder extends Binder {
        public UploadService getUploadService() {	
            return UploadService.this;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d("onCreate service");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mUploadReceiver, filter);
        checkAndUpload();
    }
    
    @Override
    public void onDestroy() {
        // A null id pauses all uploads: the queue is cleared and each active task is stopped.
        RecPlay.Sharer.pausePublishVideo(null);
        if (null != mUploadReceiver) {
            unregisterReceiver(mUploadReceiver);
            mUploadReceiver = null;
        }
        LogUtils.e("Service onDestroy!");
        super.onDestroy();
    }

    private ConnectivityManager mConnMgr;
    
    /**
     * The action is only logged; every broadcast, whatever its details, triggers a full re-check.
     */
    private BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            LogUtils.i("mUploadReceiver action = " + action);
            
            checkAndUpload();
        }

    };
    
    // Pauses or resumes pending uploads depending on the active network type and the user's upload settings.
    private void checkAndUpload() {
        if (null == mConnMgr) {
            mConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
        // When no network is connected nothing is paused or resumed.
        if (null != networkInfo && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                // On mobile data, uploads are paused unless the user allows uploading off Wi-Fi.
                if (!PreferencesUtils.isNotWifiCanUpload(UploadService.this)) {
                    RecPlay.Sharer.pausePublishVideo(null);
                    break;
                }
                RecPlay.Sharer.resumePublishVideo(null);
                break;
            case ConnectivityManager.TYPE_WIFI:
                // On Wi-Fi, unfinished uploads are resumed only when the auto-upload setting is
                // on; otherwise they are left as they are.
                if (!PreferencesUtils.isAutoUploadUnfinishedFile(UploadService.this)) {
                    break;
                }
                RecPlay.Sharer.resumePublishVideo(null);
                break;
            default:
                break;
            }
        }
    }
    
}
