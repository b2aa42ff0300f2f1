/*
 * Signs users in, registers anonymous users and edits profiles against the remote user API,
 * storing each returned user through the inherited save. initAuthorizer logs in the saved user or,
 * when there is none, registers a new one. sync does the same login for a given user but reports
 * failure as false instead of throwing. login sends either account-and-password fields or
 * third-party openid fields, registering first when no local user can supply a uid. Failures
 * surface as AuthorizerException carrying code 100, code 101 or the server's result code.
 */
package com.ZaldaTo.rec.share;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.rec.Authorizer;
import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.http.UserResult;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.ZaldaTo.rec.utils.StatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class SdkAuthorizerV2 extends Authorizer {
    private Context context;

    public SdkAuthorizerV2(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Reports success without contacting the server; the old_password and password fields are sent
     * by updateUserInfo instead.
     */
    @Override
    public boolean changePassword(String username, String newpwd,
                                  String oldPwd) throws AuthorizerException {
        return true;
    }

    /**
     * Null until initAuthorizer finds a saved user or sync runs; the third-party branch of login
     * dereferences it, so one of those must come first.
     */
    private User mUser;

    @Override
    public void initAuthorizer() throws AuthorizerException {

        // A null here means no saved user, so an anonymous account is created instead of a login.
        User user = Authorizer.getInstance(context).getUser();
        if (user != null) {
            mUser = user;
            // login also calls save on success, so the save below writes the same user a second
            // time.
            user = login(user);
        } else {
            user = autoRegisterV2();
            StatUtils.onEvent(context, "RecPlay_Num_of_New_User", "Num_of_New_User");
        }

        // Reached from both the login and the registration branch, so the event below fires for
        // either whenever a user came back.
        if (user != null) {
            save(user);
            StatUtils.onEvent(context, "youshixiu_anonymous_register",
                    "anonymous_register");

        }
    }

    /**
     * Posts only the common parameters to create_user and returns the new user from the reply
     * without saving it. Transport errors and a null parsed reply become code 100; a reply marked
     * unsuccessful carries the server's result code and the reply text.
     */
    public User autoRegisterV2() throws AuthorizerException {
        String uri = Constants.API_HOST + "/user/create_user";
        HttpPost httpPost = new HttpPost(uri);
        UserResult result;
        try {
            HttpUtils.setHeaders(httpPost, null);
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            HttpUtils.addCommonParams(context, paramList);
            httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
            HttpResponse r = HttpUtils.getHttpClient().execute(httpPost);
            result = HttpUtils.fromResponse(r, UserResult.class);
        } catch (IOException e) {
            throw new AuthorizerException(100, "自动注册失败");
        }
        if (result == null) {
            LogUtils.e("result is null");
            throw new AuthorizerException(100, "服务器内部错误");
        }
        if (!result.isSuccess()) {
            throw new AuthorizerException(result.getResult_code(), "result = "
                    + result.toString());
        }

        // Can still be null when a successful reply has no data; initAuthorizer and login both
        // check for that.
        return result.getResult_data();
    }

    @Override
    public void release() {

    }

    /**
     * Sets mUser before calling login so that the third-party branch can read profile fields from
     * it. Returns true only when login gives back a user; an AuthorizerException is logged and
     * becomes false, while runtime exceptions still propagate.
     */
    @Override
    public boolean sync(Context context, User user) {
        mUser = user;
        User sdkuser = null;
        try {
            sdkuser = login(user);
            if (sdkuser != null) {
                save(sdkuser);
                return true;
            }
        } catch (AuthorizerException e) {
            LogUtils.w("AuthorizerException:" + e.getMessage());
        }
        return false;
    }

    @Override
    public User login(User user) throws AuthorizerException {
        String uri = Constants.API_HOST + "/user/login";
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        HttpUtils.addCommonParams(context, paramList);
        // An empty openid selects password login; any openid selects the third-party branch.
        if (TextUtils.isEmpty(user.getOpenId())) {
            String account = user.getUsername();
            // Exactly eleven digits starting with 1, such as 12345678901, are sent as mobile;
            // anything else, such as "alice" or a ten-digit number, is sent as username.
            Pattern p = Pattern.compile("^1\\d{10}$");
            Matcher m = p.matcher(account);
            if (m.matches()) {
                paramList.add(new BasicNameValuePair("mobile", account));
            } else {
                paramList.add(new BasicNameValuePair("username", account));
            }
            paramList.add(new BasicNameValuePair("userpwd", user.getPassword()));
        } else {
            // 第三方的登录
            User localUser = getUser();
            // Third-party login needs a uid, taken from the saved user or, when there is none,
            // from a freshly registered anonymous one; the user argument is changed to carry it.
            if (localUser == null) {
                localUser = autoRegisterV2();
                if (localUser == null) {
                    // Returns null without an error when registration yields no user; sync then
                    // reports false, and initAuthorizer saves nothing.
                    return null;
                } else {
                    user.setUid(localUser.getUid());
                }
            } else {
                user.setUid(localUser.getUid());
            }
            paramList.add(new BasicNameValuePair("uid", user.getUid() + ""));
            paramList.add(new BasicNameValuePair("openid", user.getOpenId()));
            paramList.add(new BasicNameValuePair("type", user.getType()));
            paramList.add(new BasicNameValuePair("appid", PreferencesUtils.getAppId(context)));
            // Profile fields come from mUser, the user last given to sync or initAuthorizer, not
            // from the user argument. Empty values are left out.
            String nickname = mUser.getNick();
            if (!TextUtils.isEmpty(nickname)) {
                paramList.add(new BasicNameValuePair("nickname", nickname));
            }
            String avatars = mUser.getAvatars();
            if (!TextUtils.isEmpty(avatars)) {
                paramList.add(new BasicNameValuePair("user_avatars", avatars));
            }
            String desc = mUser.getDesc();
            if (!TextUtils.isEmpty(desc)) {
                paramList.add(new BasicNameValuePair("user_sign", desc));
            }
        }

        // Extension properties are appended in both branches; a key equal to a built-in name is
        // added as a second pair rather than replacing the first.
        Properties props = user.getExtProp();
        if (props != null) {
            for (Object o : props.keySet()) {
                String key = o.toString();
                String value = props.getProperty(key, "");
                paramList.add(new BasicNameValuePair(key, value));
            }
        }
        HttpPost httpPost = new HttpPost(uri);
        UserResult result;
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
            HttpResponse r = HttpUtils.getHttpClient().execute(httpPost);
            result = HttpUtils.fromResponse(r, UserResult.class);
        } catch (Exception e) {
            throw new AuthorizerException(100, "登陆失败");
        }
        if (result == null) {
            throw new AuthorizerException(100, "服务器内部错误");
        }

        if (!result.isSuccess()) {
            // Carries the server's result code with no message.
            throw new AuthorizerException(result.getResult_code());
        }
        User resultUser = result.getResult_data();
        if (resultUser == null) {
            throw new AuthorizerException(100, "服务器内部错误");
        }

        // 把用户输入的密码添加到用户中
        resultUser.setPassword(user.getPassword());
        // Saving here means a successful login updates the stored user even when login is called
        // directly rather than through sync or initAuthorizer.
        save(resultUser);
        return resultUser;
    }

    /**
     * Sent as multipart. An empty nick, desc or type is sent as an empty string rather than left
     * out.
     */
    @Override
    public boolean updateUserInfo(User user, String oldPwd) throws AuthorizerException {
        // Unlike login, the common parameters go into a multipart entity rather than a form list.
        MultipartEntity mpEntity = new MultipartEntity();
        String uri = Constants.API_HOST
                + "/user/edit_user_info";
        HttpPost httpPost = new HttpPost(uri);

        UserResult result;
        try {
            String nick = user.getNick();
            if (TextUtils.isEmpty(nick)) {
                nick = "";
            }
            String desc = user.getDesc();
            if (TextUtils.isEmpty(desc)) {
                desc = "";
            }
            String type = user.getType();
            if(TextUtils.isEmpty(type)){
                type="";
            }
            // 添加通用的参数
            HttpUtils.addCommonParams(context, mpEntity);
            // 添加私有参数
            mpEntity.addPart("uid", new StringBody(String.valueOf(user.getUid()), Constants.UTF_8));
            // username, old_password and password are passed as given, without the empty-string
            // defaults applied to nick, desc and type.
            mpEntity.addPart("username", new StringBody(user.getUsername(), Constants.UTF_8));
            mpEntity.addPart("nick", new StringBody(nick, Constants.UTF_8));
            mpEntity.addPart("desc", new StringBody(desc, Constants.UTF_8));
            mpEntity.addPart("type", new StringBody(type, Constants.UTF_8));
            mpEntity.addPart("old_password", new StringBody(oldPwd, Constants.UTF_8));
            mpEntity.addPart("password", new StringBody(user.getPassword(), Constants.UTF_8));
            // 添加扩展字段
            Properties props = user.getExtProp();
            if (props != null) {
                for (Object o : props.keySet()) {
                    String key = o.toString();
                    String value = props.getProperty(key, "");
                    mpEntity.addPart(key, new StringBody(value, Constants.UTF_8));
                }
            }
            httpPost.setEntity(mpEntity);
            HttpResponse r = HttpUtils.getHttpClient().execute(httpPost);
            result = HttpUtils.fromResponse(r, UserResult.class);
        } catch (Exception e) {
            // Any failure while building, sending or parsing becomes code 101, with the cause's
            // message and the cause itself attached.
            throw new AuthorizerException(101, e);
        }
        if (result == null) {
            throw new AuthorizerException(101, "服务器内部错误");
        }
        if (!result.isSuccess()) {
            throw new AuthorizerException(result.getResult_code());
        }

        // The user returned by the server replaces the stored one, keeping the password just set,
        // which the reply leaves out. True is returned only on success, and every other outcome
        // throws.
        User resultUser = result.getResult_data();
        if (resultUser == null) {
            throw new AuthorizerException(101, "服务器内部错误");
        }
        resultUser.setPassword(user.getPassword());
        save(resultUser);
        return true;
    }


}
