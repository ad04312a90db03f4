/*
 * Covers the push-key flow between two registered devices. The sender pushes a key it owns, the
 * server queues a recv_key action for the receiver, and the receiver then queries and replies to
 * that key under its own token. The steps must run in this order, because the query and the reply
 * act on the key the push announced. A second test checks that pushing a key the server doesn't
 * know fails before anything is logged.
 */
package com.lanlazo.paprika.transfer;

import static com.lanlazo.paprika.standin.StandInServer.obj;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Pushing a key to another device, which queries it and replies. */
public class PushKeyTasksTest extends StandInTestBase {
    static final int DONE = BaseTask.DetailedState.FINISHED_SUCCESS;

    AuthTokenValue device(String name) {
        JSONObject d = server.setDevice(obj("profile_name", name));
        return new AuthTokenValue(d.optString("device_id"), d.optString("password"));
    }

    @Test
    public void pushedKeyReachesTheDeviceWhichQueriesAndRepliesToIt() throws Exception {
        AuthTokenValue me = device("Ann"), bob = device("Bob");
        // Tasks given no explicit token, such as the push below, run as this device.
        AuthBaseTask.sharedTokenValue = me;
        File f = new File(folder, "photo.jpg");
        Files.write(f.toPath(), new byte[] { 1, 2, 3, 4, 5 });
        JSONArray files = new JSONArray().put(f.getPath());
        // Two keys over the same single file, both owned by the sender. Only the first is pushed
        // with a thumbnail; the second shows what is reported when none was given.
        String key = server.makeKey(obj("files", files, "owner_device_id", me.deviceId, "mode", "upload")).optString("key");
        String other = server.makeKey(obj("files", files, "owner_device_id", me.deviceId, "mode", "upload")).optString("key");

        byte[] thumbnail = { 9, 8, 7 };
        // The push leaves a recv_key action in the receiver's get queue, which is checked next.
        assertEquals(DONE, run(new PushKeyTask(context, key, bob.deviceId, "for you", thumbnail)).finish);
        JSONObject queued = server.pushGetQueues.get(bob.deviceId).get(0);
        assertEquals("recv_key", queued.optString("action"));
        assertEquals(key, queued.optString("key"));

        QueryPushKeyTask query = new QueryPushKeyTask(context, key);
        query.setAuthTokenValue(bob);
        assertEquals(DONE, run(query).finish);
        QueryPushKeyTask.KeyInfo info = (QueryPushKeyTask.KeyInfo) query.getValue(QueryPushKeyTask.Value.KEY_INFO);
        assertEquals(key, info.getKey());
        assertEquals("for you", info.getComment());
        assertArrayEquals(thumbnail, info.getThumbnail());
        assertEquals(me.deviceId, info.getDeviceId());
        assertEquals("Ann", info.getProfileName());
        // One file of five bytes, matching what was written above.
        assertEquals(1, info.getFileNumber());
        assertEquals(5, info.getFileSize());

        query = new QueryPushKeyTask(context, other);
        query.setAuthTokenValue(bob);
        assertEquals(DONE, run(query).finish);
        info = (QueryPushKeyTask.KeyInfo) query.getValue(QueryPushKeyTask.Value.KEY_INFO);
        // This key was never pushed with a thumbnail, so the thumbnail reported is the file's own
        // five bytes.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, info.getThumbnail());

        ReplyPushKeyTask reply = new ReplyPushKeyTask(context, key, true);
        reply.setAuthTokenValue(bob);
        assertEquals(DONE, run(reply).finish);
        // Accepting (true) is recorded on the server's key entry as accept.
        assertEquals("accept", server.keys.get(key).pushReply);
    }

    @Test
    public void pushOfAnUnknownKeyFails() throws Exception {
        String bob = device("Bob").deviceId;
        // The unknown key ends in ERROR_SEND_KEY_FAILED, and the empty push log shows that no push
        // went out.
        assertTrue(run(new PushKeyTask(context, "NOKEY1", bob, null, null)).hasError(PushKeyTask.DetailedState.ERROR_SEND_KEY_FAILED));
        assertTrue(server.pushLog.isEmpty());
    }
}
