/*
 * Holds one device's profile and identity fields, either read from a server JSON object or copied
 * from another instance. loadFromJson maps the JSON keys to fields and, when asked, downloads the
 * profile image bytes from "profile_url". All constructors except the empty one, and copyFrom,
 * store the values through set(). equals compares all seven fields, with image bytes compared by
 * content.
 */
package com.lanlazo.paprika.transfer;

import com.lanlazo.paprika.transfer.util.ImageDownloader;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class DeviceInfo {
    public String profileName;
    /**
     * Filled only when loadFromJson runs with getImage true and the download succeeds; otherwise
     * null.
     */
    public byte[] profileImage;
    public String profileImageUrl;
    public String deviceName;
    public String deviceId;
    public String osType;
    public boolean hasPushId;

    public DeviceInfo() { }
    public DeviceInfo(String profileName, byte[] profileImage, String profileImageUrl, String deviceName, String deviceId, String osType, boolean hasPushId) {
        set(profileName, profileImage, profileImageUrl, deviceName, deviceId, osType, hasPushId);
    }
    public DeviceInfo(DeviceInfo info) {
        copyFrom(info);
    }
    public DeviceInfo(JSONObject info, boolean getImage) {
        loadFromJson(info, getImage);
    }

    /**
     * Copies references, so the profileImage array is shared with info and writing into its bytes
     * affects both objects; a null info throws.
     */
    public void copyFrom(DeviceInfo info) {
        set(info.profileName, info.profileImage, info.profileImageUrl, info.deviceName, info.deviceId, info.osType, info.hasPushId);
    }
    public void set(String profileName, byte[] profileImage, String profileImageUrl, String deviceName, String deviceId, String osType, boolean hasPushId) {
        this.profileName = profileName;
        this.profileImage = profileImage;
        this.profileImageUrl = profileImageUrl;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.osType = osType;
        this.hasPushId = hasPushId;
    }
    /**
     * Missing string keys become null, and a missing "has_pushid" becomes false. The download
     * blocks the calling thread. An IOException, including a MalformedURLException from a bad URL,
     * leaves the image null while profileImageUrl is still kept.
     */
    public void loadFromJson(JSONObject info, boolean getImage) {
        byte[] profileImage = null;
        String profileImageUrl = info.optString("profile_url", null);
        if (getImage && profileImageUrl != null) {
            try {
                profileImage = ImageDownloader.download(new URL(profileImageUrl));
            } catch (IOException e) {
                // no operation
            }
        }
        set(
                info.optString("profile_name", null),
                profileImage,
                profileImageUrl,
                info.optString("device_name", null),
                info.optString("device_id", null),
                info.optString("os_type", null),
                info.optBoolean("has_pushid", false));
    }
    @Override
    public boolean equals(Object o) {
        // Also returns false for null, since instanceof is false for null.
        if (!(o instanceof DeviceInfo)) return false;
        DeviceInfo info = (DeviceInfo)o;
        // All seven fields must match; missing strings (null) match each other. Image bytes are
        // compared by content, not by reference.
        return  Objects.equals(profileName, info.profileName) &&
                Arrays.equals(profileImage, info.profileImage) &&
                Objects.equals(profileImageUrl, info.profileImageUrl) &&
                Objects.equals(deviceName, info.deviceName) &&
                Objects.equals(deviceId, info.deviceId) &&
                Objects.equals(osType, info.osType) &&
                hasPushId == info.hasPushId;
    }

    public String getProfileName() {
        return profileName;
    }
    public byte[] getProfileImage() {
        return profileImage;
    }
    public String getProfileImageUrl() {
        return profileImageUrl;
    }
    public String getDeviceName() {
        return deviceName;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public String getOSType() {
        return osType;
    }
    public boolean hasPushId() {
        return hasPushId;
    }
}
