package com.lanlazo.paprika.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The README's example: receives a key from the running stand-in into a folder with DownloadTask
 * and prints the states it hears and the files. Not part of the test suite; run it with
 * mvn -q test -Dtest=ReceiveKeyExample -Dkey=KEY -Dfolder=DIR [-Dapi=http://127.0.0.1:8765/api/] [-DapiKey=demo]
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveKeyExample {
    @Test
    public void receive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's phone has no network: put it on Wi-Fi, as a phone would be
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        BaseTask.setApiKey(System.getProperty("apiKey", "demo"));
        File folder = new File(System.getProperty("folder", "received")).getAbsoluteFile();
        DownloadTask task = new DownloadTask(context, System.getProperty("key"), Uri.fromFile(folder));
        task.setOption(BaseTask.OptionKeys.API_SERVER, System.getProperty("api", "http://127.0.0.1:8765/api/"));
        int[] finish = { -1 };
        task.setOnTaskListener((state, detail, value) -> {
            System.out.println(task.stateToString(state) + " " + task.stateToString(detail));
            if (state == BaseTask.State.FINISHED) finish[0] = detail;
        });
        task.start();
        while (finish[0] < 0) {  // listeners are called on the main looper
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (TransferTask.FileState file : (TransferTask.FileState[]) task.getValue(TransferTask.Value.FILE_STATE)) {
            System.out.println(file.getFile().getPath() + "  " + file.getTransferSize() + " of " + file.getTotalSize() + " bytes"
                    + (file.isExcluded() ? "  (excluded)" : ""));
        }
    }
}
