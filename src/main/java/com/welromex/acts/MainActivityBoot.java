package com.welromex.acts;

import android.app.Activity;
import android.os.Bundle;

import com.welromex.pushes.Notification;

/**
 * The app's start: it sets the repeating reminder going.
 */
public class MainActivityBoot extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        new Notification(this).startRepeatingNotfications();
    }
}
