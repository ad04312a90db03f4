/*
 * Exercises DeleteKeyTask, RenewKeyTask, QueryKeyInfoTask and QueryUploadKeyTask against the
 * server. Keys are made directly on the server with an owner device, a mode and file paths. Each
 * test then checks the task's finish state, its returned values and the server's key table. Keys
 * owned by me() and keys owned by server.peerDeviceId are set side by side, to show which tasks
 * may act on another device's keys.
 */
package com.lanlazo.paprika.transfer;

import static com.lanlazo.paprika.standin.StandInServer.obj;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;

/** Deleting, renewing and querying keys. */
public class KeyTasksTest extends StandInTestBase {
    /**
     * Shorthand for the success finish state.
     */
    static final int DONE = BaseTask.DetailedState.FINISHED_SUCCESS;

    File file(String name, String text) throws Exception {
        File f = new File(folder, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    String key(String owner, String mode, File... files) {
        JSONArray paths = new JSONArray();
        for (File f : files) paths.put(f.getPath());
        // optString gives an empty string if the reply has no key field.
        return server.makeKey(obj("files", paths, "owner_device_id", owner, "mode", mode)).optString("key");
    }

    @Test
    public void deleteKeyTaskDeletesOneOrSeveral() throws Exception {
        String me = me();
        File f = file("a.txt", "a");
        // Three keys for the same file: two in upload mode, one in direct mode.
        String one = key(me, "upload", f), two = key(me, "upload", f), three = key(me, "direct", f);

        DeleteKeyTask task = new DeleteKeyTask(context, one);
        assertEquals(DONE, run(task).finish);
        // DETECTED_KEYS lists the keys that were actually deleted.
        assertArrayEquals(new String[] { one }, (String[]) task.getValue(DeleteKeyTask.Value.DETECTED_KEYS));

        // NOKEY1 is unknown; of the three keys only two and three are reported and removed, and
        // the task still finishes with success.
        task = new DeleteKeyTask(context, new String[] { two, "NOKEY1", three });
        assertEquals(DONE, run(task).finish);
        assertArrayEquals(new String[] { two, three }, (String[]) task.getValue(DeleteKeyTask.Value.DETECTED_KEYS));
        // All three keys are now gone from the server.
        assertTrue(server.keys.isEmpty());

        // one was already deleted, so a second delete reports ERROR_NO_EXIST_KEY.
        assertTrue(run(new DeleteKeyTask(context, one)).hasError(DeleteKeyTask.DetailedState.ERROR_NO_EXIST_KEY));

        // Another device's key is refused (403), which is an error, not a success.
        String theirs = key(server.peerDeviceId, "upload", f);
        assertEquals(BaseTask.DetailedState.FINISHED_ERROR, run(new DeleteKeyTask(context, theirs)).finish);
        // The refused key stays on the server.
        assertTrue(server.keys.containsKey(theirs));
    }

    @Test
    public void renewKeyTaskRenewsAnUploadKey() throws Exception {
        String key = key(me(), "upload", file("a.txt", "a"));
        // 3600 is the new lifetime, in seconds.
        RenewKeyTask task = new RenewKeyTask(context, key, 3600);
        assertEquals(DONE, run(task).finish);

        long updated = (Long) task.getValue(RenewKeyTask.Value.UPDATED_TIME);
        assertEquals(key, task.getValue(RenewKeyTask.Value.RENEWED_KEYS));
        // The server's expiry is the reported update time plus 3600; an update time of 1000 gives
        // 4600.
        assertEquals(updated + 3600, server.keys.get(key).expiresTime);
        // RENEWED_TIMEOUT is in epoch seconds, so it is compared with now in seconds plus 3600,
        // within 2 seconds of slack.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, (Long) task.getValue(RenewKeyTask.Value.RENEWED_TIMEOUT), 2);
        assertEquals(true, task.getValue(RenewKeyTask.Value.USE_STORAGE));
    }

    @Test
    public void renewKeyTaskMapsItsErrors() throws Exception {
        String me = me();
        File f = file("a.txt", "a");
        // Each case changes one thing: a direct key, a lifetime one second over maxExpTime, or
        // another device's key.
        assertTrue(run(new RenewKeyTask(context, key(me, "direct", f), 3600))
                .hasError(RenewKeyTask.DetailedState.ERROR_INVALID_KEYMODE));
        assertTrue(run(new RenewKeyTask(context, key(me, "upload", f), server.maxExpTime + 1))
                .hasError(RenewKeyTask.DetailedState.ERROR_EXCESSIVE_EXP_TIME));
        assertTrue(run(new RenewKeyTask(context, key(server.peerDeviceId, "upload", f), 3600))
                .hasError(RenewKeyTask.DetailedState.ERROR_INVALID_PERMISSION));
    }

    @Test
    public void queryKeyInfoTaskListsTheRelayFiles() throws Exception {
        File a = file("a.txt", "hello"), b = file("b.bin", "0123456789");
        // The key belongs to the peer device, so the info query is checked on a key this device
        // does not own.
        String key = key(server.peerDeviceId, "upload", a, b);

        QueryKeyInfoTask task = new QueryKeyInfoTask(context, key);
        assertEquals(DONE, run(task).finish);
        QueryKeyInfoTask.KeyInfo info = (QueryKeyInfoTask.KeyInfo) task.getValue(QueryKeyInfoTask.Value.KEY_INFO);
        assertEquals(key, info.key);
        assertEquals(server.peerDeviceId, info.deviceId);
        assertEquals(server.keys.get(key).expiresTime, info.expiresTime);
        assertEquals(2, info.files.length);
        assertEquals("b.bin", info.files[1].name);
        assertEquals(10, info.files[1].size);
        // File times are compared in whole seconds: the local milliseconds divided by 1000.
        assertEquals(b.lastModified() / 1000, info.files[1].time);

        // With true, the task finishes with files left null in the info.
        task = new QueryKeyInfoTask(context, key, true);
        assertEquals(DONE, run(task).finish);
        assertNull(((QueryKeyInfoTask.KeyInfo) task.getValue(QueryKeyInfoTask.Value.KEY_INFO)).files);
        assertTrue(run(new QueryKeyInfoTask(context, "NOKEY1")).hasError(QueryKeyInfoTask.DetailedState.ERROR_NO_EXIST_KEY));
    }

    @Test
    public void queryUploadKeyTaskListsMyKeysWithTheirFiles() throws Exception {
        String me = me();
        server.addUser("ann@example.com", "secret1");
        // The user is registered on the server and added to the shared token before the query
        // runs.
        AuthBaseTask.sharedTokenValue.addUserAuth("ann@example.com", "secret1");
        File a = file("a.txt", "hello"), b = file("b.bin", "0123456789");
        String one = key(me, "upload", a), two = key(me, "upload", a, b);
        // A key of another device, which must not appear in the list.
        key(server.peerDeviceId, "upload", b);

        QueryUploadKeyTask task = new QueryUploadKeyTask(context);
        assertEquals(DONE, run(task).finish);
        QueryUploadKeyTask.UploadKey[] keys = (QueryUploadKeyTask.UploadKey[]) task.getValue(QueryUploadKeyTask.Value.KEY_INFO);
        assertEquals(2, keys.length);
        // The test does not rely on the list order, so the key with two files is picked out by its
        // value.
        QueryUploadKeyTask.UploadKey k = keys[0].key.equals(two) ? keys[0] : keys[1];
        assertEquals(one, (keys[0] == k ? keys[1] : keys[0]).key);
        assertEquals(two, k.key);
        assertEquals(me, k.deviceId);
        assertEquals(server.keys.get(two).expiresTime, k.expiresTime);
        assertEquals(2, k.uploadFiles.length);
        assertEquals("b.bin", k.uploadFiles[1].name);
        assertEquals(10, k.uploadFiles[1].size);
        // Thumbnail URLs point at the server's base URL.
        assertTrue(k.uploadFiles[1].thumbnailUrl.startsWith(server.baseUrl()));
    }
}
