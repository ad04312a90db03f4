package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.lanlazo.paprika.standin.StandInServer;
import com.lanlazo.paprika.transfer.http.Md5DeviceInfo;

import java.io.IOException;

import org.json.JSONException;
import org.junit.Test;

public class SignInTest extends StandInTestBase {
    static final int SUCCESS = BaseTask.DetailedState.FINISHED_SUCCESS;

    /** A caller's task that logs the user out. */
    public static class LogoutTask extends AuthBaseTask {
        /**
         * Token held before logout, kept so the test can check that the server no longer lists it.
         */
        String token;

        public LogoutTask(Context context) {
            super(context);
        }

        @Override
        public String getAnalyticsCategory() {
            return "task_logout";
        }

        @Override
        public void performTask() throws IOException, JSONException {
            // Read before logoutUser, because afterwards the holder's token is null, as the logout
            // test asserts.
            token = authTokenValue.getToken();
            logoutUser();
        }
    }

    /**
     * Returns the user id the server binds to the holder's current token, or the text no token
     * when the server doesn't know it, so an unknown token fails an equality check instead of
     * throwing.
     */
    String userOf(AuthTokenValue holder) {
        StandInServer.Token token = server.tokens.get(holder.getToken());
        return token == null ? "no token" : token.userId;
    }

    @Test
    public void signsInDeviceAndUserAndReadsUpdateFlags() throws Exception {
        StandInServer.User user = server.addUser("ann@example.com", "secret1");
        user.verified = true;
        user.subscribed = true;
        // Required 0.9 and recommended 1.0.1 are expected to yield IS_UPDATE_REQUIRED false and
        // IS_UPDATE_RECOMMENDED true, as checked below.
        server.requiredVersion = "0.9";
        server.recommendedVersion = "1.0.1";
        server.updateMessage = "please update";
        // Fixes the Android id that the device hash is built from; Md5DeviceInfo.instance is
        // cleared so that it is set up again with this id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-75");
        Md5DeviceInfo.instance = null;
        DeleteProfileTask task = new DeleteProfileTask(context);
        AuthTokenValue holder = task.getAuthTokenValue();
        holder.addUserAuth("ann@example.com", "secret1");

        Run run = run(task);

        assertEquals(SUCCESS, run.finish);
        // The new device id is reported as a PREPARING value, and it must equal the id the holder
        // now stores.
        String deviceId = (String) run.valueOf(AuthBaseTask.State.PREPARING, AuthBaseTask.DetailedState.PREPARING_UPDATED_DEVICE_ID);
        assertEquals(holder.getDeviceId(), deviceId);
        assertEquals("ann@example.com", server.devices.get(deviceId).userId);
        // the hashed id keeps its leading zeros
        assertEquals("004449dc5ba9963d9d70e6acefa52aac", server.devices.get(deviceId).uid);
        assertEquals("ann@example.com", userOf(holder));
        assertTrue(holder.getVerified() && holder.isSubscriptionUser());
        assertEquals(false, task.getValue(AuthBaseTask.Value.IS_UPDATE_REQUIRED));
        assertEquals(true, task.getValue(AuthBaseTask.Value.IS_UPDATE_RECOMMENDED));
        assertEquals("please update", task.getValue(AuthBaseTask.Value.UPDATE_MESSAGE));
    }

    @Test
    public void socialLoginsUseTheProvidersEndpoint() throws Exception {
        for (AuthTokenValue.Provider provider : new AuthTokenValue.Provider[] {
                AuthTokenValue.Provider.GOOGLE, AuthTokenValue.Provider.FACEBOOK }) {
            String name = provider.name().toLowerCase();
            // A null password: this user signs in only through the provider token.
            server.addUser(name + "@example.com", null).socialTokens.put(name, name + "-token");
            // Cleared so each provider's task starts from a fresh holder instead of the previous
            // login.
            AuthBaseTask.sharedTokenValue = null;
            DeleteProfileTask task = new DeleteProfileTask(context);
            // Facebook's stored token is stale: the login asks the callback for a new one.
            task.getAuthTokenValue().addUserAuth(name + "@example.com", provider, provider == AuthTokenValue.Provider.GOOGLE ? name + "-token" : "stale");
            // The callback returns the valid token for whichever provider asks.
            task.getAuthTokenValue().setSocialLoginCallback((userId, loginProvider) -> name + "-token");

            assertEquals(SUCCESS, run(task).finish);
            assertEquals(name + "@example.com", userOf(task.getAuthTokenValue()));
        }
    }

    @Test
    public void signsInAgainWhenTheServerDropsCredentials() throws Exception {
        DeleteProfileTask task = new DeleteProfileTask(context);
        AuthTokenValue holder = task.getAuthTokenValue();
        // Credentials the server doesn't know: the task must register a new device, whose id is
        // then found on the server.
        holder.setDeviceAuth("gone", "gone");

        assertEquals(SUCCESS, run(task).finish);
        String deviceId = holder.getDeviceId();
        assertTrue(server.devices.containsKey(deviceId));

        String token = holder.getToken();
        // Dropping every token forces a new sign-in. The new task uses the same holder, as the
        // checks on holder show, so the device id stays and only the token changes.
        server.tokens.clear();
        assertEquals(SUCCESS, run(new DeleteProfileTask(context)).finish);
        assertEquals(deviceId, holder.getDeviceId());
        assertNotEquals(token, holder.getToken());
        assertTrue(server.tokens.containsKey(holder.getToken()));
    }

    @Test
    public void wrongApiKeyEndsInItsError() throws Exception {
        BaseTask.setApiKey("wrong-key");
        Run run = run(new DeleteProfileTask(context));

        assertEquals(BaseTask.DetailedState.FINISHED_ERROR, run.finish);
        assertTrue(run.hasError(BaseTask.DetailedState.ERROR_WRONG_API_KEY));
    }

    @Test
    public void newHolderReusesTheStoredDeviceAndUser() throws Exception {
        server.addUser("ann@example.com", "secret1");
        DeleteProfileTask task = new DeleteProfileTask(context);
        task.getAuthTokenValue().addUserAuth("ann@example.com", "secret1");
        assertEquals(SUCCESS, run(task).finish);
        String deviceId = task.getAuthTokenValue().getDeviceId();
        int devices = server.devices.size();

        // With the shared holder cleared, the new task must pick up the stored device and user: it
        // reports no PREPARING_UPDATED_DEVICE_ID, adds no server device, and keeps the same id and
        // user.
        AuthBaseTask.sharedTokenValue = null;
        task = new DeleteProfileTask(context);
        Run run = run(task);

        assertEquals(SUCCESS, run.finish);
        assertFalse(run.has(AuthBaseTask.State.PREPARING, AuthBaseTask.DetailedState.PREPARING_UPDATED_DEVICE_ID));
        assertEquals(devices, server.devices.size());
        assertEquals(deviceId, task.getAuthTokenValue().getDeviceId());
        assertEquals("ann@example.com", userOf(task.getAuthTokenValue()));
    }

    @Test
    public void logoutDropsTheToken() throws Exception {
        server.addUser("ann@example.com", "secret1");
        LogoutTask task = new LogoutTask(context);
        task.getAuthTokenValue().addUserAuth("ann@example.com", "secret1");

        assertEquals(SUCCESS, run(task).finish);
        // Logout clears the holder's token, removes that token from the server and unbinds the
        // user from the device, which stays registered.
        assertNull(task.getAuthTokenValue().getToken());
        assertFalse(server.tokens.containsKey(task.token));
        assertNull(server.devices.get(task.getAuthTokenValue().getDeviceId()).userId);
    }
}
