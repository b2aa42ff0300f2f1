package com.ZaldaTo.rec;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared in the manifest; RecPlay.release stops it. It offers no binding.
 */
public class RecorderService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
