/*
 * Abstract base for an upload job, binding one Video to the ShareManager that created it;
 * subclasses supply startUpload and stopUpload.
 */
package com.ZaldaTo.rec.share;

import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.Video;

public abstract class BaseUploadTask {
    final static boolean SINGLE_THREAD_UPLOAD = false;
    protected final ShareManager mShareManager;
    protected final Video mShareFile;

    boolean DEBUG = true;

    public BaseUploadTask(ShareManager manager, Video file) {
        this.mShareManager = manager;
        this.mShareFile = file;
    }

    public abstract void startUpload();

    public abstract void stopUpload();
}
