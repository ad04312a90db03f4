package com.lanlazo.paprika.transfer;

import static com.lanlazo.paprika.standin.StandInServer.obj;
import static com.lanlazo.paprika.transfer.DownloadTaskTest.assertReceived;
import static com.lanlazo.paprika.transfer.DownloadTaskTest.assertSuccess;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanlazo.paprika.standin.StandInServer;
import com.lanlazo.paprika.transfer.DownloadTask.DetailedState;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The other ways to receive: a web URL, link sharing, my other device, a Wi-Fi peer. */
public class ReceiveTasksTest extends StandInTestBase {
    /**
     * Writes size random bytes, seeded by size, to folder/dir/name and creates the folders. The
     * same size always gives the same content, and dir may be nested, such as shared/sub.
     */
    File source(String dir, String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(new File(folder, dir), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Destination folder for received files. It isn't created here, which lets the path test
     * assert that nothing was written.
     */
    File out() {
        return new File(folder, "out");
    }

    @Test
    public void downloadsAWebUrlThatRedirectsUnderItsLastPathSegment() throws Exception {
        File file = source("web", "file.bin", 150000);
        // Swapping /web/ for /redirect/ makes the request redirect first. The saved name
        // report.pdf comes from the last segment of the registered path, not from file.bin.
        String url = server.registerWebFile("docs/report.pdf", file).replace("/web/", "/redirect/");
        assertSuccess(run(new DownloadHttpTask(context, url, Uri.fromFile(out()))));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(out(), "report.pdf").toPath()));
    }

    @Test
    public void downloadsALinkSharingKeyWithStoredRegistration() throws Exception {
        File a = source("src", "a.txt", 120000);
        JSONObject made = server.makeKey(obj("files", new JSONArray().put(a.getPath()), "link_sharing", true));
        String key = made.getString("key");
        DownloadTask plain = new DownloadTask(context, key, Uri.fromFile(out()));
        Run run = run(plain);
        // A plain DownloadTask refuses a link-sharing key with ERROR_LINK_SHARING_KEY. It still
        // leaves the terms URL as a value and stores the key's authz key and the peer device id in
        // preferences.
        assertTrue(run.hasError(DetailedState.ERROR_LINK_SHARING_KEY));
        assertEquals(server.baseUrl() + "/terms", plain.getValue(DownloadTask.Value.LINK_SHARING_TERMS_URL));
        SharedPreferences prefs = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE);
        assertEquals(made.getString("authz_key"), prefs.getString("auth_key", null));
        assertEquals(server.peerDeviceId, prefs.getString("device_id", null));

        // stored as a second run has them: no call to the partner's register address
        JSONObject reg = server.newLinkShareRegistration();
        prefs.edit().putString("share_server", server.shareUrl()).putString("samsung_uid", reg.getString("uid"))
                .putString("refresh_token", reg.getString("refresh_token")).commit();
        assertSuccess(run(new DownloadLinkSharingTask(context, key, Uri.fromFile(out()))));
        assertReceived(out(), a);
        // Exactly one access token was issued, and it is the one the task saved to preferences.
        assertEquals(Collections.singleton(prefs.getString("access_token", null)), server.linkShareAccessTokens.keySet());

        // An unknown key reports ERROR_NO_EXIST_KEY, and the task finishes with FINISHED_ERROR.
        run = run(new DownloadLinkSharingTask(context, "ZZZZZZZZ", Uri.fromFile(folder)));
        assertTrue(run.hasError(DetailedState.ERROR_NO_EXIST_KEY));
        assertEquals(DetailedState.FINISHED_ERROR, run.finish);
    }

    @Test
    public void asksMyOtherDeviceForFiles() throws Exception {
        File a = source("src", "a.txt", 90000), b = source("src", "b.bin", 40000);
        // The other device belongs to this user, and the task signs in as the same user to address
        // it.
        server.addUser("me@example.com", "secret1");
        String other = server.setDevice(obj("user_id", "me@example.com", "device_name", "tablet")).getString("device_id");
        DownloadReqTask task = new DownloadReqTask(context, other, new String[] { a.getPath(), b.getPath() }, Uri.fromFile(out()));
        task.getAuthTokenValue().addUserAuth("me@example.com", "secret1");
        assertSuccess(run(task));
        assertReceived(out(), a, b);
        // The request reaches the other device as an upload push, and the key in that push is the
        // key the task downloaded.
        JSONObject push = server.pushLog.get(0);
        assertEquals(other, push.getString("to"));
        assertEquals("upload", push.getString("action"));
        assertEquals(push.getString("key"), task.getValue(TransferTask.Value.KEY));
    }

    @Test
    public void receivesWhatMyOtherDeviceSendsUnderTheMappedFolder() throws Exception {
        File a = source("src", "a.txt", 80000);
        server.addUser("me@example.com", "secret1");
        String other = server.setDevice(obj("user_id", "me@example.com", "profile_name", "Me", "device_name", "tablet",
                "os_type", "android")).getString("device_id");
        // dest_dir names a folder on the sender; its first segment, Shared, is looked up in
        // SHARED_PATHS.
        String key = server.makeKey(obj("files", new JSONArray().put(a.getPath()), "owner_device_id", other,
                "dest_dir", "/Shared/photos")).getString("key");
        File mine = new File(folder, "mine");
        mine.mkdir();
        DownloadResTask task = new DownloadResTask(context, key);
        // Maps Shared to the local mine folder, so /Shared/photos lands in mine/photos.
        task.setOption(DownloadResTask.Option.SHARED_PATHS, Collections.singletonMap("Shared", mine.getPath()));
        task.getAuthTokenValue().addUserAuth("me@example.com", "secret1");
        assertSuccess(run(task));
        assertReceived(new File(mine, "photos"), a);
        DownloadResTask.DeviceInfo peer = (DownloadResTask.DeviceInfo) task.getValue(DownloadResTask.Value.PEER_DEVICE_INFO);
        assertEquals(other, peer.getDeviceId());
        assertEquals("Me", peer.getProfileName());
        assertEquals("tablet", peer.getDeviceName());

        // A dest_dir that climbs out of the mapped folder with .. is refused: the task fails with
        // ERROR_SERVER_NETWORK, and nothing is written to out.
        key = server.makeKey(obj("files", new JSONArray().put(a.getPath()), "owner_device_id", other,
                "dest_dir", "/Shared/../../out")).getString("key");
        task = new DownloadResTask(context, key);
        task.setOption(DownloadResTask.Option.SHARED_PATHS, Collections.singletonMap("Shared", mine.getPath()));
        Run run = run(task);
        assertTrue(run.hasError(DetailedState.ERROR_SERVER_NETWORK));
        assertEquals(DetailedState.FINISHED_ERROR, run.finish);
        // sessionState stays null, showing that no transfer session was opened for this key.
        assertNull(server.keys.get(key).sessionState);
        assertFalse(out().exists());

        // a folder that no shared path maps keeps the download path
        key = server.makeKey(obj("files", new JSONArray().put(a.getPath()), "owner_device_id", other,
                "dest_dir", "/Other/photos")).getString("key");
        task = new DownloadResTask(context, key);
        // With no mapping for Other, the received files go to DOWNLOAD_PATH.
        task.setOption(DownloadTask.Option.DOWNLOAD_PATH, Uri.fromFile(out()));
        assertSuccess(run(task));
        assertReceived(out(), a);
    }

    @Test
    public void receivesFromAWifiPeer() throws Exception {
        File a = source("shared", "a.txt", 110000), b = source("shared/sub", "b.bin", 30000);
        StandInServer peer = new StandInServer(4174, null).start();
        try {
            peer.serveWifi(a.getParentFile());
            assertSuccess(run(new DownloadWifiTask(context, Uri.fromFile(out()), "127.0.0.1")));
        } finally {
            // Stopped in finally, so the fixed port is freed even when the download fails.
            peer.stop();
        }
        assertReceived(out(), a);
        // The sub folder keeps its place under out.
        assertReceived(new File(out(), "sub"), b);
    }
}
