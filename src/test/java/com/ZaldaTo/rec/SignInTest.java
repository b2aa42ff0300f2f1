/*
 * Tests RecPlay's Authorizer against the in-memory GameServer held in server, which logs every
 * request path in order and keeps the parameters of the last request per path. signIn starts the
 * SDK and waits for the anonymous user created in the background; most tests build on that user.
 * The tests cover registering on first start and logging in on later starts, binding an open-id
 * account, sync, password login by username or mobile, profile edits, the parameters every request
 * carries, and the error codes passed through from the server or raised when no server answers.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ZaldaTo.rec.share.AuthorizerException;
import com.ZaldaTo.rec.share.SdkAuthorizerV2;
import com.ZaldaTo.rec.stubs.GameServer;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignInTest extends HostTest {

    /** Starts the SDK and waits for the anonymous sign-in of the Init task. */
    private Authorizer.User signIn() throws Exception {
        startSdk();
        // The Init task registers in the background, so getUser stays null until /user/create_user
        // has been answered.
        waitFor("anonymous sign-in", () -> RecPlay.getAuthorizer().getUser() != null);
        return RecPlay.getAuthorizer().getUser();
    }

    /**
     * A credentials-only User; every other field stays unset.
     */
    private static Authorizer.User account(String name, String password) {
        Authorizer.User u = new Authorizer.User();
        u.setUsername(name);
        u.setPassword(password);
        return u;
    }

    /**
     * Passes only if login throws AuthorizerException with this code. A normal return fails the
     * test.
     */
    private static void assertRefused(int code, Authorizer.User user) {
        try {
            RecPlay.getAuthorizer().login(user);
            fail("login must throw");
        } catch (AuthorizerException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void registersOnceThenLaterStartsLogTheStoredUserIn() throws Exception {
        Authorizer.User user = signIn();
        // The server keys users by uid and names a new user "u" followed by the uid. The SDK's
        // user must carry that same name.
        GameServer.User onServer = server.users.get(user.getUid());
        assertEquals(onServer.username, user.getUsername());

        // Lets the first start's background work finish before release, so the second start has a
        // stored user to log in.
        awaitStartupTasks();
        RecPlay.release(app);
        startSdk();
        waitFor("login at the second start", () -> server.paths.contains("/user/login"));

        // Two starts and only one registration. The second start logs in with the username from
        // the first.
        assertEquals(1, Collections.frequency(server.paths, "/user/create_user"));
        assertEquals(1, server.users.size());
        // lastParams holds only the newest request of each path, here the second start's login.
        assertEquals(onServer.username, server.lastParams.get("/user/login").get("username"));
        assertEquals(user.getUid(), RecPlay.getAuthorizer().getUser().getUid());
    }

    @Test
    public void oAuthorLoginBindsTheAccountToTheLocalUid() throws Exception {
        long uid = signIn().getUid();

        // Returns true at once. Binding happens in the background, so the test waits until the
        // local user shows the openid.
        assertTrue(RecPlay.oAuthorLogin("open-1", "qq", "Nick", "http://a/b.png"));
        waitFor("openid bound", () -> "open-1".equals(RecPlay.getAuthorizer().getUser().getOpenId()));

        GameServer.User onServer = server.users.get(uid);
        // Still one user: a login with an openid updates the record of the sent uid instead of
        // creating another.
        assertEquals(1, server.users.size());
        assertEquals("open-1", onServer.openId);
        assertEquals("qq", onServer.type);
        assertEquals("Nick", onServer.nick);
        assertEquals("http://a/b.png", onServer.avatars);
        assertEquals(uid, RecPlay.getAuthorizer().getUser().getUid());

        // A later process start logs the stored, bound user in again.
        new SdkAuthorizerV2(app).initAuthorizer();
        // initAuthorizer has sent its /user/login by the time it returns, since no wait comes
        // before these checks. That request carries the stored openid and nickname.
        assertEquals("open-1", server.lastParams.get("/user/login").get("openid"));
        assertEquals("Nick", server.lastParams.get("/user/login").get("nickname"));
    }

    @Test
    public void oAuthorLoginBeforeInitializeDoesNotCrashTheApp() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // Collects any uncaught exception from any thread instead of letting it end the process.
        // The 300 ms sleep gives background work time to fail.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Called with no SDK started at all. It must still return true and raise nothing on any
        // thread.
        assertTrue(RecPlay.oAuthorLogin("open-1", "qq", "Nick", "http://a/b.png"));
        Thread.sleep(300);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void syncTellsWhetherTheServerAccepted() throws Exception {
        Authorizer.User user = signIn();

        // sync answers with true or false, while login throws for the same wrong password.
        assertTrue(RecPlay.sync(account(user.getUsername(), user.getPassword())));
        assertFalse(RecPlay.sync(account(user.getUsername(), "wrong")));
    }

    @Test
    public void loginByUsernameOrMobileWithPassword() throws Exception {
        Authorizer.User user = signIn();
        // The server's login matches either the username or extProp "mobile", then compares
        // userpwd with the stored password.
        server.users.get(user.getUid()).extProp.put("mobile", "13800138000");
        Authorizer authorizer = RecPlay.getAuthorizer();

        assertEquals(user.getUid(), authorizer.login(account(user.getUsername(), user.getPassword())).getUid());
        assertEquals(user.getUid(), authorizer.login(account("13800138000", user.getPassword())).getUid());
        // For the second login the SDK sent the number under "mobile", not "username".
        assertEquals("13800138000", server.lastParams.get("/user/login").get("mobile"));
    }

    @Test
    public void updateUserInfoNeedsTheOldPassword() throws Exception {
        Authorizer.User user = signIn();
        String oldPassword = user.getPassword();
        user.setNick("Neo");
        user.setDesc("Hello");
        user.setType("cp");
        user.setPassword("new-pass");
        Properties ext = new Properties();
        ext.setProperty("mobile", "13900139000");
        // "mobile" is not one of the server's known edit parameters, so it lands in the server
        // user's extProp.
        user.setExtProp(ext);

        // The old password goes separately and is checked on the server as old_password before any
        // field changes.
        assertTrue(RecPlay.getAuthorizer().updateUserInfo(user, oldPassword));
        GameServer.User onServer = server.users.get(user.getUid());
        assertEquals("Neo", onServer.nick);
        assertEquals("Hello", onServer.desc);
        assertEquals("cp", onServer.type);
        assertEquals("new-pass", onServer.password);
        assertEquals("13900139000", onServer.extProp.get("mobile"));
        assertEquals("Neo", RecPlay.getAuthorizer().getUser().getNick());
        // The reply leaves the password out; the stored user keeps the new one for later logins.
        assertEquals("new-pass", RecPlay.getAuthorizer().getUser().getPassword());

        try {
            // The same oldPassword no longer matches, since the password is now new-pass, so the
            // server answers 2002.
            RecPlay.getAuthorizer().updateUserInfo(user, oldPassword);
            fail("a wrong old password must throw");
        } catch (AuthorizerException e) {
            assertEquals(2002, e.getCode());
        }
    }

    @Test
    public void everyRequestCarriesTokenChannelPlatformAndUid() throws Exception {
        // Set before signIn so that the very first request, the registration, already carries
        // them.
        RecPlay.setChannel(app, "ch-7", "ck-7");
        RecPlay.setPlatform(app, "unity");
        Authorizer.User user = signIn();

        Map<String, String> register = server.lastParams.get("/user/create_user");
        assertEquals("app-1", register.get("appid"));
        assertEquals("key-1", register.get("appkey"));
        assertEquals("ch-7", register.get("channel_id"));
        assertEquals("ck-7", register.get("channel_key"));
        assertEquals("unity", register.get("platform"));
        // No user exists yet when registering, so no uid is sent.
        assertFalse(register.containsKey("uid"));

        RecPlay.getAuthorizer().login(account(user.getUsername(), user.getPassword()));
        Map<String, String> login = server.lastParams.get("/user/login");
        // Once signed in, requests carry the uid as a decimal string.
        assertEquals(String.valueOf(user.getUid()), login.get("uid"));
        assertEquals("ch-7", login.get("channel_id"));
        assertEquals("unity", login.get("platform"));
    }

    @Test
    public void refusalCarriesTheServerCodeAndNoServerGives100() throws Exception {
        Authorizer.User user = signIn();

        // Server codes reach AuthorizerException unchanged: 2002 for a wrong password, 2001 for an
        // unknown user.
        assertRefused(2002, account(user.getUsername(), "wrong"));
        assertRefused(2001, account("nobody", "x"));

        // A server that is started and stopped at once leaves an address nobody answers. Pointing
        // Constants.API_HOST there makes login fail with code 100.
        GameServer gone = GameServer.start();
        gone.stop();
        Constants.API_HOST = gone.url();
        assertRefused(100, account(user.getUsername(), user.getPassword()));
    }
}
