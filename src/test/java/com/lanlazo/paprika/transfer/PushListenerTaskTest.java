package com.lanlazo.paprika.transfer;

import static com.lanlazo.paprika.standin.StandInServer.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

/** Push notifications: queued actions, the long poll, its 504 and cancel. */
public class PushListenerTaskTest extends StandInTestBase {
    /**
     * Task state under which each action's detailed state and value are reported.
     */
    static final int NOTIFICATION = PushListenerTask.State.NOTIFICATION;

    PushListenerTask listener(boolean subscribing, Run run) {
        PushListenerTask task = new PushListenerTask(context, subscribing);
        task.setOption(BaseTask.OptionKeys.API_SERVER, server.apiUrl());
        task.setOption(PushListenerTask.Option.PUSH_SERVER, server.pushUrl());
        task.setOnTaskListener(run);
        return task;
    }

    /** Idles the main looper for the given time, or until the run has heard the state (0: the whole time). */
    static void idle(Run run, int state, long millis) throws InterruptedException {
        // The deadline is wall-clock time, so a wait can't hang the test even if the state never
        // comes.
        long end = System.currentTimeMillis() + millis;
        while (!run.has(NOTIFICATION, state) && System.currentTimeMillis() < end) {
            // Pumps the main looper and sleeps briefly, so the listener thread can make progress
            // between pumps.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle delivers any callbacks posted after the loop's last pump.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedActionsComeOutOfGet() throws Exception {
        String me = me();
        // Four actions are queued before the listener starts; each maps to its own notification
        // detailed state.
        server.queuePush(me, obj("action", "upload", "key", "111111"));
        server.queuePush(me, obj("action", "download", "key", "222222"));
        server.queuePush(me, obj("action", "peer_recv_completed", "key", "333333", "peer_device_id", "peer"));
        server.queuePush(me, obj("action", "recv_key", "key", "444444"));

        Run run = new Run();
        listener(false, run).start();
        // Without subscribing, the task ends after draining get, so waiting for the finish is
        // enough.
        awaitFinish(run, 30);
        assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, run.finish);
        assertEquals("111111", run.valueOf(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_REQUEST_UPLOAD));
        assertEquals("222222", run.valueOf(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD));
        assertEquals("444444", run.valueOf(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_RECEIVE_KEY));
        // peer_recv_completed carries the peer's id as well as the key, so it is reported as a
        // ReceivedPeerInfo.
        PushListenerTask.ReceivedPeerInfo peer = (PushListenerTask.ReceivedPeerInfo)
                run.valueOf(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_PEER_RECEIVE_COMPLETEED);
        assertEquals("333333", peer.getKey());
        assertEquals("peer", peer.getDeviceId());
        // Every queued action was taken out by get.
        assertTrue(server.pushGetQueues.isEmpty());
    }

    @Test
    public void subscribedListenerHearsPushesUntilCancelled() throws Exception {
        String me = me();
        // Each sub request is held 200 ms before its 504, so the listener goes through several
        // polls within the first idle second.
        server.subHoldMillis = 200;
        Run run = new Run();
        PushListenerTask task = listener(true, run);
        task.start();
        idle(run, 0, 1000); // signed in, drained "get", and each sub since has ended in 504

        // Queued while subscribed, a recv_key arrives as the realtime variant rather than
        // NOTIFICATION_RECEIVE_KEY.
        server.queuePush(me, obj("action", "recv_key", "key", "555555", "device_id", "peer"));
        idle(run, PushListenerTask.DetailedState.NOTIFICATION_RECEIVE_KEY_REALTIME, 5000);
        assertEquals("555555", run.valueOf(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_RECEIVE_KEY_REALTIME));

        // Makes each new sub wait far longer than the test's idles, so the cancel below comes
        // while a poll is open.
        server.subHoldMillis = 60000;
        server.queuePush(me, obj("action", "update_mykey", "key", "666666", "status", "renewed", "use_storage", 1));
        idle(run, PushListenerTask.DetailedState.NOTIFICATION_UPDATE_MYKEY, 5000);
        PushListenerTask.UpdateKeyInfo info = (PushListenerTask.UpdateKeyInfo)
                run.valueOf(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_UPDATE_MYKEY);
        assertEquals("666666", info.getKey());
        assertEquals("renewed", info.getStatus());
        // The use_storage value 1 is read as true.
        assertTrue(info.getUseStorage());
        // -1 means no finish has been heard yet: the subscribed listener is still running.
        assertEquals(-1, run.finish);

        idle(run, 0, 300);
        // Cancelling ends the task with FINISHED_CANCEL rather than an error.
        task.cancel();
        awaitFinish(run, 10);
        assertEquals(BaseTask.DetailedState.FINISHED_CANCEL, run.finish);
    }
}
