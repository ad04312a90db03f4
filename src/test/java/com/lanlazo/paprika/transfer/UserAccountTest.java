package com.lanlazo.paprika.transfer;

import static com.lanlazo.paprika.standin.StandInServer.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanlazo.paprika.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UserAccountTest extends StandInTestBase {
    static final int SUCCESS = BaseTask.DetailedState.FINISHED_SUCCESS;

    /** Signs the device in with the user's password, as a caller does after registering. */
    Run runAs(String userId, String password, BaseTask task) throws Exception {
        task.getAuthTokenValue().addUserAuth(userId, password);
        return run(task);
    }

    @Test
    public void registersUsers() throws Exception {
        assertEquals(SUCCESS, run(new RegisterUserTask(context, "ann@example.com", "secret1")).finish);
        assertEquals(SUCCESS, run(new RegisterUserTask(context, "bob@example.com", AuthTokenValue.Provider.GOOGLE, "g-token")).finish);
        assertEquals(SUCCESS, run(new RegisterUserTask(context, "cid@example.com", AuthTokenValue.Provider.FACEBOOK, "f-token")).finish);

        assertEquals("secret1", server.users.get("ann@example.com").password);
        assertEquals("g-token", server.users.get("bob@example.com").socialTokens.get("google"));
        assertEquals("f-token", server.users.get("cid@example.com").socialTokens.get("facebook"));
    }

    @Test
    public void registerErrorsMapToTheirCodes() throws Exception {
        server.addUser("ann@example.com", "secret1");

        assertTrue(run(new RegisterUserTask(context, "ann@example.com", "secret1"))
                .hasError(RegisterUserTask.DetailedState.ERROR_EXIST_USER_ID));
        assertTrue(run(new RegisterUserTask(context, "no-at-sign", "secret1"))
                .hasError(RegisterUserTask.DetailedState.ERROR_INVALID_USER_ID));
        Run run = run(new RegisterUserTask(context, "bob@example.com", "short"));
        assertTrue(run.hasError(RegisterUserTask.DetailedState.ERROR_INVALID_USER_PASSWORD));
        assertEquals(BaseTask.DetailedState.FINISHED_ERROR, run.finish);
    }

    @Test
    public void changesPasswordAndUser() throws Exception {
        StandInServer.User user = server.addUser("ann@example.com", "secret1");

        assertEquals(SUCCESS, runAs("ann@example.com", "secret1", new ChangePasswordTask(context, "secret2")).finish);
        assertTrue(run(new ChangePasswordTask(context, "short"))
                .hasError(ChangePasswordTask.DetailedState.ERROR_INVALID_USER_PASSWORD));
        // The shared token is cleared so the next run has to sign in again. That run succeeds with
        // "secret2" only if the change at 170 reached the server.
        AuthBaseTask.sharedTokenValue = null;
        assertEquals(SUCCESS, runAs("ann@example.com", "secret2", new QueryUsageTask(context)).finish);

        ChangeUserTask change = new ChangeUserTask(context, "secret3", "Ann");
        assertEquals(SUCCESS, run(change).finish);
        assertEquals("secret3", user.password);
        assertEquals("Ann", user.name);
        // The task also writes the new password into its own token value, so later sign-ins use
        // "secret3".
        assertEquals("secret3", change.getAuthTokenValue().getUserPassword());
    }

    @Test
    public void deletesProfile() throws Exception {
        JSONObject device = server.setDevice(obj("profile_image", "AAEC"));
        DeleteProfileTask task = new DeleteProfileTask(context);
        task.getAuthTokenValue().setDeviceAuth(device.getString("device_id"), device.getString("password"));

        assertEquals(SUCCESS, run(task).finish);
        assertEquals(true, task.getValue(DeleteProfileTask.Value.OK));
        assertNull(server.devices.get(device.getString("device_id")).profileImage);
    }

    @Test
    public void queriesUsage() throws Exception {
        server.addUser("ann@example.com", "secret1");
        server.storageLimit = 1000;
        JSONObject device = server.setDevice(new JSONObject());
        File file = new File(folder, "a.txt");
        Files.write(file.toPath(), new byte[12]);
        server.makeKey(obj("files", new JSONArray().put(file.getPath()), "owner_device_id", device.getString("device_id"), "mode", "upload"));
        QueryUsageTask task = new QueryUsageTask(context);
        task.getAuthTokenValue().setDeviceAuth(device.getString("device_id"), device.getString("password"));

        assertEquals(SUCCESS, runAs("ann@example.com", "secret1", task).finish);
        assertEquals(12L, task.getValue(QueryUsageTask.Value.STORAGE_USAGE));
        assertEquals(1000L, task.getValue(QueryUsageTask.Value.STORAGE_LIMIT));
    }

    @Test
    public void usageNeedsALoginBeforeAnyRequest() throws Exception {
        int devices = server.devices.size();
        Run run = run(new QueryUsageTask(context));

        assertTrue(run.hasError(AuthBaseTask.DetailedState.ERROR_REQUIRED_LOGIN));
        assertEquals(BaseTask.DetailedState.FINISHED_ERROR, run.finish);
        assertEquals(devices, server.devices.size());
    }
}
