/*
 * Keeps the device and user credentials across process restarts. The constructor reads six keys
 * from the private auth_token preferences into the inherited fields. Each overridden setter first
 * lets the superclass update the fields, then calls save, which writes all six keys back, so the
 * stored copy matches the fields right after any of these setters.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * An AuthTokenValue whose device and user credentials outlive the process: loaded from the
 * "auth_token" preferences when made, and saved there whenever they change. The token itself is
 * not kept.
 */
public class PersistentAuthTokenValue extends AuthTokenValue {
    public SharedPreferences prefs;

    public PersistentAuthTokenValue(Context context) {
        prefs = context.getSharedPreferences("auth_token", Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);
        devicePassword = prefs.getString("device_password", null);
        userId = prefs.getString("user_id", null);
        userPassword = prefs.getString("user_password", null);
        // A missing key falls back to NONE's name, so valueOf gets a real constant; a stored name
        // that is no constant would throw IllegalArgumentException here.
        userLoginProvider = Provider.valueOf(prefs.getString("user_login_provider", Provider.NONE.name()));
        userLoginToken = prefs.getString("user_login_token", null);
    }

    public void save() {
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked. putString with a null value removes that key, so the next load reads null
        // again.
        prefs.edit()
                .putString("device_id", deviceId)
                .putString("device_password", devicePassword)
                .putString("user_id", userId)
                .putString("user_password", userPassword)
                .putString("user_login_provider", userLoginProvider.name())
                .putString("user_login_token", userLoginToken)
                .commit();
    }

    @Override
    public void setDeviceAuth(String deviceId, String devicePassword) {
        // super runs first so that save writes the new values.
        super.setDeviceAuth(deviceId, devicePassword);
        save();
    }

    @Override
    public void addUserAuth(String userId, String userPassword) {
        super.addUserAuth(userId, userPassword);
        save();
    }

    @Override
    public void addUserAuth(String userId, String userPassword, Provider userLoginProvider, String userLoginToken) {
        super.addUserAuth(userId, userPassword, userLoginProvider, userLoginToken);
        save();
    }

    @Override
    public void clearUserAuth() {
        super.clearUserAuth();
        save();
    }
}
