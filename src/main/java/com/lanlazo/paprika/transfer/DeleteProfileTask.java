/*
 * Asks the server to delete the uploaded profile at device/upload/profile/delete and keeps the
 * reply's "ok" flag, which getValue(Value.OK) returns.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteProfileTask extends AuthBaseTask {
    @Override
    public String getAnalyticsCategory() {
        return "task_delete_profile";
    }

    public static class Value extends AuthBaseTask.Value {
        public static final int OK = 256;
    }

    public Boolean profileDeleted = false;

    public DeleteProfileTask(Context context) {
        super(context);
    }

    @Override
    public void performTask() throws IOException, JSONException {
        URL url = new URL(apiUrl, "device/upload/profile/delete");
        JSONObject result = session.request(url, null);
        // A reply without "ok" counts as not deleted; before performTask runs, the value is false.
        profileDeleted = result.optBoolean("ok", false);
    }

    @Override
    public Object getValue(int key) {
        switch (key) {
            case Value.OK:					return profileDeleted;
        }
        return super.getValue(key);
    }

}
