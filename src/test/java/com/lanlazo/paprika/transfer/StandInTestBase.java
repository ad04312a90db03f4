package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanlazo.paprika.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs tasks as a caller does, against the stand-in server started for each test: the phone is on
 * Wi-Fi, the API key is set, and a task runs until its listener hears FINISHED.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    public static final String API_KEY = "test-api-key";

    public StandInServer server;
    public Context context;
    public File folder;

    /** What the listener heard: {task state, detailed state} pairs and their values. */
    public static class Run implements BaseTask.OnTaskListener {
        public final List<int[]> events = new ArrayList<>();
        public final List<Object> values = new ArrayList<>();
        public volatile int finish = -1;

        @Override
        public void onNotify(int task, int state, Object value) {
            events.add(new int[] { task, state });
            values.add(value);
            if (task == BaseTask.State.FINISHED) finish = state;
        }

        public boolean has(int task, int state) {
            for (int[] event : events) {
                if (event[0] == task && event[1] == state) return true;
            }
            return false;
        }

        public boolean hasError(int state) {
            return has(BaseTask.State.ERROR, state);
        }

        public Object valueOf(int task, int state) {
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i)[0] == task && events.get(i)[1] == state) return values.get(i);
            }
            return null;
        }
    }

    @Before
    public void startStandIn() throws Exception {
        server = new StandInServer(0, API_KEY);
        server.start();
        context = RuntimeEnvironment.getApplication();
        BaseTask.setApiKey(API_KEY);
        AuthBaseTask.sharedTokenValue = null;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        folder = Files.createTempDirectory("paprika").toFile();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** A device the stand-in knows, as the one the tasks sign in as; returns its id. */
    public String me() {
        JSONObject device = server.setDevice(new JSONObject());
        AuthBaseTask.sharedTokenValue = new AuthTokenValue(device.optString("device_id"), device.optString("password"));
        return device.optString("device_id");
    }

    /** Starts the task against the stand-in and idles the main looper until it finishes. */
    public Run run(BaseTask task) throws InterruptedException {
        task.setOption(BaseTask.OptionKeys.API_SERVER, server.apiUrl());
        Run run = new Run();
        task.setOnTaskListener(run);
        task.start();
        awaitFinish(run, 90);
        return run;
    }

    public static void awaitFinish(Run run, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (run.finish < 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the task did not finish", run.finish >= 0);
    }
}
