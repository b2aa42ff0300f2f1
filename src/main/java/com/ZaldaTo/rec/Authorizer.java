/*
 * Keeps one authorizer per application context, and getInstance always builds it as
 * SdkAuthorizerV2. The signed-in user is turned into JSON with Gson and stored in preferences
 * under a single key, so getUser and save work the same for any subclass. Login, sync, profile
 * updates and password changes are left to the subclass.
 */
package com.ZaldaTo.rec;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.rec.share.AuthorizerException;
import com.ZaldaTo.rec.share.SdkAuthorizerV2;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.google.gson.Gson;

import java.util.Properties;

/**
 * Base of user authorization. The signed-in user is kept as JSON in PreferencesUtils, so every
 * instance sees the same user.
 */
public abstract class Authorizer {
    /**
     * Preference key holding the user as JSON.
     */
    private static final String KEY_USER = "RecPlaySdk_user";

    /**
     * sInstance and sAppContext are replaced together, so the cached authorizer always matches the
     * context stored beside it.
     */
    private static Authorizer sInstance;
    private static Context sAppContext;

    private final Context mContext;

    public static synchronized Authorizer getInstance(Context context) {
        // The host may release the SDK and initialize it again with another Application, so a
        // different application context gets a new authorizer.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The contexts are compared by identity, so only a different context object causes a
        // rebuild.
        if (sInstance == null || sAppContext != app) {
            sInstance = new SdkAuthorizerV2(context);
            sAppContext = app;
        }
        return sInstance;
    }

    protected Authorizer(Context context) {
        mContext = context;
    }

    /** The stored user, or null when nobody is signed in. */
    public User getUser() {
        // A key that was never written reads as null.
        String json = PreferencesUtils.getString(mContext, KEY_USER, null);
        // Both a missing key and the empty string written by save(null) mean nobody is signed in.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Gson fills User by its field names, so renaming a field breaks reading users already
        // stored.
        return new Gson().fromJson(json, User.class);
    }

    /** Stores the user; null clears it. */
    public void save(User user) {
        // Clearing writes "" instead of removing the key; getUser treats that the same as a
        // missing key.
        PreferencesUtils.putString(mContext, KEY_USER, user == null ? "" : new Gson().toJson(user));
    }

    public abstract void initAuthorizer() throws AuthorizerException;

    public abstract User login(User user) throws AuthorizerException;

    public abstract boolean sync(Context context, User user);

    public abstract boolean updateUserInfo(User user, String oldPwd) throws AuthorizerException;

    public abstract boolean changePassword(String username, String newpwd, String oldPwd)
            throws AuthorizerException;

    public abstract void release();

    /**
     * Field names are the JSON names used by the server and by the stored copy.
     */
    public static class User {
        /**
         * Gson leaves uid at 0 when the JSON has no uid.
         */
        private long uid;
        private String username;
        private String password;
        private String nick;
        private String avatars;
        private String desc;
        private String type;
        private String openId;
        private Properties extProp;

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String getAvatars() {
            return avatars;
        }

        public void setAvatars(String avatars) {
            this.avatars = avatars;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getOpenId() {
            return openId;
        }

        public void setOpenId(String openId) {
            this.openId = openId;
        }

        public Properties getExtProp() {
            return extProp;
        }

        public void setExtProp(Properties extProp) {
            this.extProp = extProp;
        }
    }
}
