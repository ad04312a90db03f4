/*
 * Base for network tasks that need a device or user access token before they do their work. run
 * first checks whether a logged-in user is required. It then calls performAuthentication, which
 * resolves the API URL and, through retry, loops over ensureAuthenticated and the subclass's
 * performTask, dropping the token and authenticating again after a 401. ensureAuthenticated holds
 * the token's lock while it registers the device if needed, fetches a device token, logs in a
 * stored user and reports the device. That device report also sets the update fields that getValue
 * hands back. Every instance shares one lazily created AuthTokenValue unless setAuthTokenValue
 * replaces a task's own reference.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.text.TextUtils;

import com.lanlazo.paprika.transfer.http.Md5DeviceInfo;
import com.lanlazo.paprika.transfer.net.ApiClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthBaseTask extends BaseTask {
    /**
     * Created by the first constructor to run and reused by every later one.
     */
    public static AuthTokenValue sharedTokenValue;
    public String pushId, oneSignalId;
    public String profileName;
    /**
     * Both stay null until updateDevice gets a non-null response; from then on they default to
     * false.
     */
    public Boolean isUpdateRequired, isUpdateRecommended;
    public String updateMessage;
    public JSONObject updateResponse;
    public AuthTokenValue authTokenValue;

    public static class State extends BaseTask.State {
        public static final int PREPARING = 10;
    }

    public static class DetailedState extends BaseTask.DetailedState {
        public static final int PREPARING_UPDATED_DEVICE_ID = 2561;
        public static final int PREPARING_UPDATED_AUTH_TOKEN = 2562;
        public static final int ERROR_REQUIRED_LOGIN = 517;
        public static final int ERROR_SERVER_AUTHENTICATAION = 518;
    }

    public static class Value extends BaseTask.Value {
        public static final int IS_UPDATE_REQUIRED = 16;
        public static final int IS_UPDATE_RECOMMENDED = 17;
        public static final int UPDATE_MESSAGE = 18;
    }

    public static class Option extends BaseTask.OptionKeys {
        public static final int PUSH_ID = 17;
        public static final int ONESIGNAL_ID = 18;
        public static final int PROFILE_NAME = 19;
    }

    public interface IOption extends BaseTask.IOption {
        String getPushId();
        String getOneSignalId();
        String getProfileName();
    }

    public AuthBaseTask(Context context) {
        super(context);
        // Locking on the AuthTokenValue class keeps two tasks built at the same moment from each
        // creating a separate token store.
        synchronized(AuthTokenValue.class) {
            if(sharedTokenValue == null) {
                sharedTokenValue = new PersistentAuthTokenValue(context);
            }
        }
        authTokenValue = sharedTokenValue;
    }

    public abstract void performTask() throws TaskException, IOException, JSONException;

    @Override
    public void setSession(ApiClient session) {
        // Every request method goes through session, so this must run before any of them; the
        // session carries the API key, start time and the task's token store.
        this.session = session;
        session.apiKey = apiKey;
        session.startTime = startTime;
        session.authToken = authTokenValue;
    }

    public void ensureAuthenticated() throws IOException, JSONException {
        boolean lock = false;
        try {
            // If the lock is not obtained within 30 seconds, or the wait is interrupted, lock
            // stays false and the work runs unlocked; the finally block unlocks only a lock that
            // was acquired.
            lock = authTokenValue.lock.tryLock(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // When a token is already held nothing happens, so updateDevice runs only right after
            // a new token was obtained.
            if(authTokenValue.getToken() == null) {
                if(authTokenValue.getDeviceId() != null) {
                    // A stored device id is tried first. A 401 inside fetchDeviceAccessToken
                    // clears the device credentials and leaves the token null, so the device is
                    // then registered again and the fetch repeated.
                    fetchDeviceAccessToken();
                    if(authTokenValue.getToken() == null) {
                        registerDevice();
                        fetchDeviceAccessToken();
                    }
                } else {
                    registerDevice();
                    fetchDeviceAccessToken();
                }

                if(authTokenValue.getUserId() != null) {
                    try {
                        // A failed user login is swallowed so the device token stays in use; an
                        // IOException from the login still propagates.
                        loginUser();
                    } catch (TaskException ignored) {}
                }
                updateDevice();
            }
        } finally {
            if(lock) authTokenValue.lock.unlock();
        }
    }

    /**
     * Sends the profile name and push ids, with the device info, to device/create. It stores the
     * returned id and password (null when absent) and reports PREPARING with the new id.
     */
    public final void registerDevice() throws IOException, JSONException {
        Md5DeviceInfo info = Md5DeviceInfo.getInstance(context);

        JSONObject param = new JSONObject();
        param.put("profile_name", profileName);
        param.put("push_id", pushId);
        param.put("onesignal_id", oneSignalId);
        param = session.request(new URL(apiUrl, "device/create"), param, info);
        String id = param.optString("device_id", null);
        String password = param.optString("password", null);
        authTokenValue.setDeviceAuth(id, password);
        progress(State.PREPARING, DetailedState.PREPARING_UPDATED_DEVICE_ID, id);
    }

    public int getResponseCode() {
        return session.responseCode;
    }

    public final void fetchDeviceAccessToken() throws IOException, JSONException {
        try {
            // The returned instance is not kept; the call comes before the static deviceUid is
            // read.
            Md5DeviceInfo.getInstance(context);
            JSONObject object = new JSONObject();
            object.put("device_uid", Md5DeviceInfo.deviceUid);
            object.put("client_token_object_id", authTokenValue.hashCode());
            JSONObject response = session.request(new URL(apiUrl, "auth/device"), object);

            // With no access_token in the response the token is left as it was, which on the
            // ensureAuthenticated path means null.
            if(response.has("access_token")) {
                String token = response.getString("access_token");
                authTokenValue.token = token;
                progress(State.PREPARING, DetailedState.PREPARING_UPDATED_AUTH_TOKEN, token);
            }
        } catch (IOException e) {
            // A 401 means the stored device credentials were rejected. They are cleared instead of
            // thrown, so the caller can register the device again.
            if(session.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {// Remove Token Cache
                authTokenValue.setDeviceAuth(null, null);
                authTokenValue.token = null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Chooses the endpoint by login provider: Google, Facebook, or the password login for anything
     * else. It returns the server's response whether or not the login worked.
     */
    public JSONObject loginUser() throws TaskException, IOException, JSONException {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", authTokenValue.getUserId());
            object.put("password", authTokenValue.getUserPassword());
            object.put("user_token", authTokenValue.getUserLoginToken());
            String api;
            switch (authTokenValue.getUserLoginProvider()) {
                case GOOGLE:
                    api = "auth/user/google";
                    break;
                case FACEBOOK:
                    api = "auth/user/facebook";
                    break;
                default:
                    api = "auth/user/login";
                    break;
            }
            JSONObject response = session.request(new URL(apiUrl, api), object);
            // Only one retry is made: it needs the server to report invalid_user_token and
            // refreshUserAuth to return true, and it resends the refreshed token.
            if("invalid_user_token".equals(response.optString("error", null)) && authTokenValue.refreshUserAuth()) {
                object.put("user_token", authTokenValue.getUserLoginToken());
                response = session.request(new URL(apiUrl, api), object);
            }

            // Success needs an access_token and no error key; any other response clears the stored
            // user credentials.
            if(response.has("access_token") && !response.has("error")) {
                String token = response.getString("access_token");
                authTokenValue.token = token;
                // verified must be exactly 1; when it is absent it defaults to 0, which gives
                // false.
                authTokenValue.setVerified(response.optInt("verified", 0) == 1);
                // The user counts as a subscriber only when both subscription_start and
                // subscription_end are present.
                authTokenValue.setSubscriptionUser(response.has("subscription_start") && response.has("subscription_end"));
                progress(State.PREPARING, DetailedState.PREPARING_UPDATED_AUTH_TOKEN, token);
            } else {
                authTokenValue.clearUserAuth();
            }
            return response;
        } catch(IOException e) {
            // Any I/O failure clears the user credentials; a 401 becomes a TaskException carrying
            // ERROR_SERVER_AUTHENTICATAION.
            authTokenValue.clearUserAuth();
            if(session.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new TaskException(DetailedState.ERROR_SERVER_AUTHENTICATAION, e.getMessage());
            }
            throw e;
        }
    }

    /**
     * The token is cleared only after the request succeeds. A 401 is swallowed and leaves the
     * token as it was; other I/O errors propagate.
     */
    public void logoutUser() throws IOException, JSONException {
        try {
            session.request(new URL(apiUrl, "auth/logout"), null);
            authTokenValue.token = null;
        } catch(IOException e) {
            if(session.responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw e;
            }
        }
    }

    /**
     * Reports the profile and push ids to device/update and reads the update fields from the
     * reply.
     */
    public void updateDevice() throws IOException, JSONException {
        Md5DeviceInfo info = Md5DeviceInfo.getInstance(context);

        JSONObject param = new JSONObject();
        param.put("profile_name", profileName);
        param.put("push_id", pushId);
        param.put("onesignal_id", oneSignalId);
        updateResponse = session.request(new URL(apiUrl, "device/update"), param, info);
        // A null response leaves the update fields as they were.
        if(updateResponse == null) return;

        String localVersion = Md5DeviceInfo.version;
        String requiredVersion;
        String recommendedVersion;
        isUpdateRequired = isUpdateRecommended = false;
        requiredVersion = updateResponse.optString("required_version", null);
        recommendedVersion = updateResponse.optString("recommended_version", null);
        // An explicit need_update from the server wins over version comparison for the required
        // flag; the recommended flag is always compared locally. For example, local 1.2.0 against
        // required 1.3 compares 2 with 3, gives -1, and sets the required flag to true.
        if(updateResponse.has("need_update")) {
            isUpdateRequired = updateResponse.getBoolean("need_update");
        } else if (localVersion != null && requiredVersion != null) {
            isUpdateRequired = compareVersions(localVersion, requiredVersion) < 0;
        }
        if(localVersion != null && recommendedVersion != null) {
            isUpdateRecommended = compareVersions(localVersion, recommendedVersion) < 0;
        }
        updateMessage = updateResponse.optString("update_message", null);
    }

    /**
     * Removes everything but digits and dots, splits on dots, and skips equal leading parts. It
     * then compares the first differing part as an integer and returns -1, 0 or 1. For example,
     * "v1.2" against "1.10" reaches 2 against 10 and gives -1. When one version is a prefix of the
     * other, the one with more parts is newer, so "1.2" against "1.2.0" gives -1.
     */
    public static int compareVersions(String oldVersion, String newVersion) {
        // "[^0-9.]*" 키워드를 통해 특수문자를 빈 문자열("")로 변경
        String[] oldVers = oldVersion.replaceAll("[^0-9.]*", "").split("\\.");
        String[] newVers = newVersion.replaceAll("[^0-9.]*", "").split("\\.");

        int index = 0;

        // 각 버전을 비교
        while (index < oldVers.length && index < newVers.length && oldVers[index].equals(newVers[index])) {
            index++;
        }

        // True only when the loop stopped at a part both versions have, meaning the two parts
        // differ.
        if (index < oldVers.length && index < newVers.length) {
            int diff = Integer.valueOf(oldVers[index]).compareTo(Integer.valueOf(newVers[index]));
            return diff < 0 ? -1 : diff==0 ? 0 : 1;
        } else {
            return oldVers.length < newVers.length ? -1 : oldVers.length == newVers.length ? 0 : 1;
        }
    }

    @Override
    public void run() {
        // The login requirement is checked before any network call, and ERROR is reported before
        // FINISHED_ERROR.
        if(requiresAuth() && TextUtils.isEmpty(authTokenValue.getUserId())) {
            progress(State.ERROR, DetailedState.ERROR_REQUIRED_LOGIN);
            progress(State.FINISHED, DetailedState.FINISHED_ERROR);
            return;
        }
        try {
            performAuthentication();
            progress(State.FINISHED, DetailedState.FINISHED_SUCCESS);
        } catch (TaskException e) {
            // A failure after cancellation is reported as a cancel, not an error.
            if(isCancelled.get()) {
                progress(State.FINISHED, DetailedState.FINISHED_CANCEL);
            } else {
                progress(State.ERROR, e.errorCode);
                progress(State.FINISHED, DetailedState.FINISHED_ERROR);
            }
        }

    }

    public void performAuthentication() throws TaskException {
        try {
            if(apiUrl != null) {
                // A null from resolveUrl keeps the URL already set.
                URL url = resolveUrl(apiUrl);
                if(url != null) apiUrl = url;
            }
            retry(3, 3, new Callable<Void>() {
                @Override
                public Void call() throws JSONException, IOException, TaskException {
                    long lastRetry = 0;
                    // The loop ends on success, on cancellation (performTask does not run then and
                    // the call returns null), or on a thrown exception.
                    while(!isCancelled.get()) {
                        ensureAuthenticated();
                        // The check is repeated after authenticating because a failed login may
                        // have cleared the user.
                        if(requiresAuth() && TextUtils.isEmpty(authTokenValue.getUserId())) {
                            throw new TaskException(DetailedState.ERROR_REQUIRED_LOGIN);
                        }
                        try {
                            performTask();
                            break;
                        } catch (IOException e) {
                            // Any other I/O failure, or a second 401 within five minutes, is
                            // rethrown to retry.
                            if (getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                long now = System.currentTimeMillis();
                                // A 401 from the task drops the token and re-authenticates, at
                                // most once per 5 minutes; lastRetry starts at 0, so the first
                                // 401 always retries.
                                if (now - lastRetry > TimeUnit.MINUTES.toMillis(5)) {
                                    authTokenValue.token = null;
                                    lastRetry = System.currentTimeMillis();
                                    continue;
                                }
                            }
                            throw e;
                        }
                    }
                    return null;
                }
            });
        } catch (JSONException e) {
            throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
        } catch (IOException e) {
            // responseCode belongs to the last request the session made, so it may come from the
            // task or from authentication.
            int code = getResponseCode();
            if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new TaskException(DetailedState.ERROR_SERVER_AUTHENTICATAION, e.getMessage());
            } else if(code == HttpURLConnection.HTTP_FORBIDDEN) {
                String msg = e.getMessage();
                if("invalid_api_key".equals(msg)) {
                    throw new TaskException(DetailedState.ERROR_WRONG_API_KEY, e.getMessage());
                } else if("invalid_auth_type".equals(msg)) {
                    throw new TaskException(DetailedState.ERROR_REQUIRED_LOGIN, e.getMessage());
                }
            }
            // A 403 other than invalid_api_key or invalid_auth_type is a network error, like any
            // other I/O failure.
            throw new TaskException(DetailedState.ERROR_SERVER_NETWORK, e.getMessage());
        } catch (TaskException e) {
            // Rethrown here so the catch-all below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TaskException(DetailedState.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public AuthTokenValue getAuthTokenValue() {
        return authTokenValue;
    }

    @Override
    public void setAuthTokenValue(AuthTokenValue authTokenValue) {
        this.authTokenValue = authTokenValue;
    }

    @Override
    public String stateToString(int code) {
        switch(code) {
            case State.PREPARING:
                return "PREPARING";
            case DetailedState.PREPARING_UPDATED_DEVICE_ID:
                return "PREPARING_UPDATED_DEVICE_ID";
            case DetailedState.PREPARING_UPDATED_AUTH_TOKEN:
                return "PREPARING_UPDATED_AUTH_TOKEN";
            case DetailedState.ERROR_REQUIRED_LOGIN:
                return "ERROR_REQUIRED_LOGIN";
            case DetailedState.ERROR_SERVER_AUTHENTICATAION:
                return "ERROR_SERVER_AUTHENTICATAION";
        }
        return super.stateToString(code);
    }

    @Override
    public void setOption(int key, Object value) {
        // The superclass handles its own keys first; keys unknown here are ignored, and a value
        // that is not a String throws ClassCastException.
        super.setOption(key, value);
        switch(key) {
            case Option.PUSH_ID:
                pushId = (String) value;
                break;
            case Option.ONESIGNAL_ID:
                oneSignalId = (String) value;
                break;
            case Option.PROFILE_NAME:
                profileName = (String) value;
                break;
        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption opt) {
        super.setOptionValues(opt);
        // Only options that implement this IOption set the three fields, and null getters set them
        // to null.
        if(opt instanceof IOption) {
            IOption authOption = (IOption) opt;
            profileName = authOption.getProfileName();
            pushId = authOption.getPushId();
            oneSignalId = authOption.getOneSignalId();
        }
    }

    @Override
    public Object getValue(int key) {
        // Before updateDevice gets a non-null response, the two update flags and the message are
        // null.
        switch(key) {
            case Value.IS_UPDATE_REQUIRED:
                return isUpdateRequired;
            case Value.IS_UPDATE_RECOMMENDED:
                return isUpdateRecommended;
            case Value.UPDATE_MESSAGE:
                return updateMessage;
        }
        return super.getValue(key);
    }
}
