// Stand-in for the UI plug-in shipped in res.apk (com.ZaldaTo.ui.engine.UIController), on the test
// and example class path only, where RecPlayUI finds it through LYClassLoader's parent. It draws
// nothing and only keeps its state: whether the toolbar is shown and which UI type is open.
package com.ZaldaTo.ui.engine;

import android.content.Context;
import android.content.Intent;

import com.ZaldaTo.rec.ui.LYContext;
import com.ZaldaTo.rec.ui.RecPlayUI;
import com.ZaldaTo.rec.utils.PreferencesUtils;

public class UIController implements RecPlayUI.IRecPlayUI {
    private static UIController sInstance;

    public boolean toolbarShown;
    /** The type given to the last showUI, 0 when no UI is open. */
    public int openType;

    private final Context mContext;

    private UIController(Context context) {
        mContext = context;
    }

    /** One instance until release; the next call after release builds a new one. */
    public static synchronized UIController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UIController(context);
        }
        return sInstance;
    }

    @Override
    public void release() {
        toolbarShown = false;
        openType = 0;
        synchronized (UIController.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    @Override
    public void showUI(int type, Intent intent) {
        openType = type;
    }

    @Override
    public void showUI(int type) {
        openType = type;
    }

    @Override
    public void dismissUI() {
        openType = 0;
    }

    @Override
    public boolean isShowUI() {
        return openType != 0;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        toolbarShown = false;
    }

    /** Stays hidden when the user turned the record toolbar off ("showRecordToolbar" false). */
    @Override
    public void showToolBar() {
        Context context = mContext instanceof LYContext ? ((LYContext) mContext).getContainerContext() : mContext;
        if (PreferencesUtils.getBoolean(context, "showRecordToolbar", true)) {
            toolbarShown = true;
        }
    }

    @Override
    public void hideToolBar() {
        toolbarShown = false;
    }

    @Override
    public void removeToolBar() {
        toolbarShown = false;
    }

    @Override
    public void onReveal() {
    }
}
