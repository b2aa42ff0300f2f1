/*
 * Checks RecPlay.initialize in three cases. With a token, the SDK folder under external storage,
 * the share manager, the authorizer and recplay.db must exist. Without a token, initialize throws
 * a RuntimeException with a fixed message. A token can also come from manifest metadata instead.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;

import com.ZaldaTo.rec.utils.PreferencesUtils;

import org.junit.Test;

import java.io.File;

public class StartTest extends HostTest {

    @Test
    public void initializeWithTokenSetsUpTheSdk() {
        startSdk();

        // getDefaultDir's parent is the SDK folder, which must already exist after start.
        File dir = new File(RecPlay.getDefaultDir()).getParentFile();
        assertTrue(dir.isDirectory());
        assertTrue(dir.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertNotNull(RecPlay.getShareManager());
        assertNotNull(RecPlay.getAuthorizer());
        assertTrue(app.getDatabasePath("recplay.db").exists());
    }

    @Test
    public void initializeWithoutTokenThrows() {
        try {
            RecPlay.initialize(app);
            fail("initialize without a token must throw");
        } catch (RuntimeException e) {
            assertEquals("You should call method RecPlay.setAppToken first!", e.getMessage());
        }
    }

    @Test
    public void tokenFromManifestMetadata() {
        Bundle metaData = new Bundle();
        metaData.putString("RECPLAY_APPID", "manifest-id");
        // Stored as an int on purpose: it must read back as the string "123".
        metaData.putInt("RECPLAY_APPKEY", 123);
        // Sets metaData on the installed package info, so initialize finds the token without
        // setAppToken.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        RecPlay.initialize(app);

        assertNotNull(RecPlay.getShareManager());
        assertEquals("manifest-id", PreferencesUtils.getAppId(app));
        assertEquals("123", PreferencesUtils.getAppKey(app));
    }
}
