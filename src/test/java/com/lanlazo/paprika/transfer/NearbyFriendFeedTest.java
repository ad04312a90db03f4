package com.lanlazo.paprika.transfer;

import static com.lanlazo.paprika.standin.StandInServer.obj;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Nearby devices, friends and feed posts. */
public class NearbyFriendFeedTest extends StandInTestBase {
    /**
     * Detailed state a task reports on success; every run in these tests is compared against it.
     */
    static final int DONE = BaseTask.DetailedState.FINISHED_SUCCESS;

    <T extends AuthBaseTask> T as(AuthTokenValue device, T task) {
        // Binds the task to the given device's token before it runs; the same task is returned so
        // it can be passed straight to run.
        task.setAuthTokenValue(device);
        return task;
    }

    /**
     * Runs a nearby search as the given device, asserts that it succeeded and returns the detected
     * devices. preferIds is passed through to the task, and the nearby test expects a preferred id
     * to be listed first.
     */
    DeviceInfo[] search(AuthTokenValue device, String... preferIds) throws Exception {
        SearchNearbyTask search = as(device, new SearchNearbyTask(context, preferIds, false));
        assertEquals(DONE, run(search).finish);
        return (DeviceInfo[]) search.getValue(SearchNearbyTask.Value.DETECTED_DEVICES);
    }

    @Test
    public void publishedDevicesAreFoundUntilClosed() throws Exception {
        // Sets how long the server keeps a published device; the publish task reports this value
        // back as its TIMEOUT, as a long (300L).
        server.nearbyTimeout = 300;
        AuthTokenValue ann = new AuthTokenValue(), bob = new AuthTokenValue(), cat = new AuthTokenValue();
        PublishNearbyTask publish = as(ann, new PublishNearbyTask(context));
        assertEquals(DONE, run(publish).finish);
        assertEquals(300L, publish.getValue(PublishNearbyTask.Value.TIMEOUT));
        assertEquals(DONE, run(as(cat, new PublishNearbyTask(context))).finish);

        // Two devices have published; preferring cat's id puts cat at index 0, ahead of ann, who
        // published first.
        DeviceInfo[] found = search(bob, cat.deviceId);
        assertEquals(2, found.length);
        assertEquals(cat.deviceId, found[0].getDeviceId());
        assertEquals(ann.deviceId, found[1].getDeviceId());
        assertEquals("android", found[1].getOSType());
        // Kept so the later search can compare by DeviceInfo equality rather than by id alone.
        DeviceInfo catFound = found[0];

        // Closing withdraws ann's entry, so the next search, with no preferred ids, sees only cat.
        assertEquals(DONE, run(as(ann, new CloseNearbyTask(context))).finish);
        found = search(bob);
        assertEquals(1, found.length);
        assertEquals(cat.deviceId, found[0].getDeviceId());
        // found again, without a profile url, it is the same device
        assertEquals(catFound, found[0]);
    }

    @Test
    public void queryFriendTaskFindsDevicesByIdAndPhone() throws Exception {
        String ann = server.setDevice(obj("profile_name", "Ann")).optString("device_id");
        String bob = server.setDevice(obj("profile_name", "Bob", "phone", "+82 10 1234 5678")).optString("device_id");
        // Cat has a phone number that is not queried, so it must not appear among the two results.
        server.setDevice(obj("profile_name", "Cat", "phone", "+82 10 9999 0000"));

        // Ids and phone numbers are queried together; the assertions expect the id match first and
        // the phone match second.
        QueryFriendTask task = new QueryFriendTask(context, new String[] { ann }, new String[] { "+82 10 1234 5678" }, false);
        assertEquals(DONE, run(task).finish);
        DeviceInfo[] found = (DeviceInfo[]) task.getValue(QueryFriendTask.Value.DEVICE_LIST);
        assertEquals(2, found.length);
        assertEquals(ann, found[0].getDeviceId());
        assertEquals("Ann", found[0].getProfileName());
        assertEquals(bob, found[1].getDeviceId());
        assertEquals("Bob", found[1].getProfileName());
    }

    @Test
    public void createFeedTaskStoresThePost() throws Exception {
        // An ArrayList, the type getFeedTags returns below; the same list feeds both posts.
        ArrayList<String> tags = new ArrayList<>(Arrays.asList("cats", "dogs"));
        assertEquals(DONE, run(new CreateFeedTask(context, CreateFeedTask.FeedType.Simple, "123456", "look", tags)).finish);
        JSONObject post = server.feedPosts.get(0);
        assertEquals("123456", post.getString("key"));
        assertEquals("look", post.getString("message"));
        assertEquals("dogs", post.getJSONArray("tags").getString(1));
        // No token was bound with as, so the post is attributed to the device of
        // AuthBaseTask.sharedTokenValue.
        assertEquals(AuthBaseTask.sharedTokenValue.getDeviceId(), post.getString("device_id"));

        // The second form takes a FeedInfo. The checks below show that its link becomes the first
        // entry of links and its login name goes under user.
        assertEquals(DONE, run(new CreateFeedTask(context, CreateFeedTask.FeedType.None, new CreateFeedTask.FeedInfo() {
            public String getFeedMessage() { return "see this"; }
            public String getFeedThumbnail() { return "thumb"; }
            public long getExpiresTime() { return 1700000000L; }
            public ArrayList<String> getFeedTags() { return tags; }
            public String getLinkUrl() { return "http://x.example/k"; }
            // A null link thumbnail is accepted; the post is still stored.
            public String getLinkThumbnail() { return null; }
            public long getLinkFileSize() { return 42; }
            public int getLinkFileCount() { return 2; }
            public String getLinkSummary() { return "two files"; }
            public String getLoginName() { return "ann@example.com"; }
            public String getProfileName() { return "Ann"; }
            public String getProfileImage() { return "http://x.example/ann.png"; }
        })).finish);
        // The second post is at index 1, after the simple post above.
        post = server.feedPosts.get(1);
        assertEquals("see this", post.getString("message"));
        assertEquals("http://x.example/k", post.getJSONArray("links").getJSONObject(0).getString("url"));
        assertEquals(42, post.getJSONArray("links").getJSONObject(0).getLong("file_size"));
        assertEquals("ann@example.com", post.getJSONObject("user").getString("login_name"));
        assertEquals(1700000000L, post.getLong("expires_time"));
        assertEquals("cats", post.getJSONArray("tags").getString(0));
    }
}
