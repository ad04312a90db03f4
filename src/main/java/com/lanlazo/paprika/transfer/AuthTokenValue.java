/*
 * Holds the credentials a client authenticates with: a device id and password, an optional user
 * identity given either by a password or by a social-provider token, the server token, and the
 * verified and subscription flags. The setters replace fields in place. clearUserAuth drops the
 * user side but keeps the device side. refreshUserAuth asks a registered callback for a fresh
 * social token and stores it through addUserAuth. Every field is public, so other code can also
 * read or write them directly.
 */
package com.lanlazo.paprika.transfer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AuthTokenValue {
    public enum Provider {
        NONE,
        GOOGLE,
        FACEBOOK,
    }
    public interface SocialLoginCallback {
        String requestLoginToken(String userId, Provider loginProvider);
    }
    public Lock lock = new ReentrantLock();
    public String deviceId;
    public String devicePassword;
    /**
     * Starts as NONE, and clearUserAuth resets it to NONE rather than null, so the getter returns
     * null only if a caller stores null.
     */
    public Provider userLoginProvider = Provider.NONE;
    public String userLoginToken;
    public String userId;
    public String  userPassword;
    public boolean verified = false;
    public boolean subscriptionUser = false;
    public SocialLoginCallback socialLoginCallback;
    public String  token;

    public AuthTokenValue() {}

    public AuthTokenValue(String deviceId, String devicePassword) {
        this.deviceId       = deviceId;
        this.devicePassword = devicePassword;
    }

    public void setDeviceAuth(String deviceId, String devicePassword) {
        this.deviceId       = deviceId;
        this.devicePassword = devicePassword;
    }

    public void addUserAuth(String userId, Provider userLoginProvider, String userLoginToken) {
        // Delegates with a null password, so switching a user to social login also erases any
        // stored password.
        addUserAuth(userId, null, userLoginProvider, userLoginToken);
    }

    /**
     * Leaves userLoginProvider and userLoginToken untouched, so an earlier social token survives
     * alongside the new password.
     */
    public void addUserAuth(String userId, String userPassword) {
        this.userId         = userId;
        this.userPassword   = userPassword;
    }

    public void addUserAuth(String userId, String userPassword, Provider userLoginProvider, String userLoginToken) {
        this.userId             = userId;
        this.userPassword       = userPassword;
        this.userLoginProvider  = userLoginProvider;
        this.userLoginToken     = userLoginToken;
    }

    /**
     * Resets the user fields and both flags but keeps deviceId, devicePassword, token and the
     * callback, so the device can still authenticate after the user is cleared.
     */
    public void clearUserAuth() {
        userId              = null;
        userPassword        = null;
        userLoginProvider   = Provider.NONE;
        userLoginToken      = null;
        subscriptionUser    = false;
        verified            = false;
    }

    public void setSubscriptionUser(boolean user) {
        this.subscriptionUser = user;
    }
    public boolean isSubscriptionUser() {
        return this.subscriptionUser;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Provider getUserLoginProvider() {
        return userLoginProvider;
    }

    public String getUserLoginToken() {
        return userLoginToken;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setSocialLoginCallback(SocialLoginCallback callback) {
        this.socialLoginCallback = callback;
    }

    // Requests a new login token for the current user from the social login callback
    public boolean refreshUserAuth() {
        // With no callback, or a null token from it, returns false and changes nothing. On
        // success, the three-argument addUserAuth stores the new token, keeps userId and provider,
        // and also sets userPassword to null.
        if(socialLoginCallback != null) {
            String token = socialLoginCallback.requestLoginToken(userId, userLoginProvider);
            if(token != null) {
                addUserAuth(userId, userLoginProvider, token);
                return true;
            }
        }

        return false;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
    public boolean getVerified() {
        return this.verified;
    }
}
