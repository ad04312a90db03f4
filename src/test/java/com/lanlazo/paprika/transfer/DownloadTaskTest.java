/*
 * Runs DownloadTask against the server on two generated source files, a.txt and b.bin. Each test
 * checks what lands in the output folder, the task's states and FILE_STATE values, and the session
 * role and state the server records. Tests build a key through key or makeKey, run the task with
 * run from the base class, and share assertSuccess and assertReceived for the common checks. The
 * cases cover relay, active, passive and hybrid keys, resuming a temp file, name clashes and names
 * that leave the folder, name filters, passwords, and error states.
 */
package com.lanlazo.paprika.transfer;

import static com.lanlazo.paprika.standin.StandInServer.obj;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.lanlazo.paprika.transfer.DownloadTask.DetailedState;
import com.lanlazo.paprika.transfer.TransferTask.FileState;
import com.lanlazo.paprika.transfer.api.KeyQueryRequest;
import com.lanlazo.paprika.transfer.http2.HttpFileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

/** Receiving a key with DownloadTask from the stand-in: the files on disk, the states and FILE_STATE. */
public class DownloadTaskTest extends StandInTestBase {
    /**
     * a and b are the sources; out is the download folder, which makeFiles names but does not
     * create.
     */
    File a, b, out;

    File source(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size gives each file the same contents on every run.
        new Random(size).nextBytes(data);
        File f = new File(folder, name);
        Files.write(f.toPath(), data);
        // A fixed modified time lets a test compare the received file's time against it.
        f.setLastModified(1500000000000L);
        return f;
    }

    @Before
    public void makeFiles() throws Exception {
        a = source("a.txt", 300000);
        b = source("b.bin", 70000);
        out = new File(folder, "out");
    }

    /** A key for a.txt and b.bin, with the given spec. */
    String key(Object... spec) throws Exception {
        // Appends a files entry to the caller's spec pairs: key("mode", "upload") becomes
        // obj("mode", "upload", "files", [a, b]).
        Object[] all = Arrays.copyOf(spec, spec.length + 2);
        all[spec.length] = "files";
        all[spec.length + 1] = new JSONArray().put(a.getPath()).put(b.getPath());
        return server.makeKey(obj(all)).getString("key");
    }

    Uri outUri() {
        return Uri.fromFile(out);
    }

    static void assertReceived(File dir, File... sources) throws Exception {
        for (File s : sources) {
            File got = new File(dir, s.getName());
            // Compares the whole contents, with the file name as the failure message.
            assertArrayEquals(s.getName(), Files.readAllBytes(s.toPath()), Files.readAllBytes(got.toPath()));
        }
    }

    static void assertSuccess(Run run) {
        // Success needs a file start and a file end reported while TRANSFERRING, and
        // FINISHED_SUCCESS as the final state.
        assertTrue(run.has(TransferTask.State.TRANSFERRING, DetailedState.TRANSFERRING_START_NEW_FILE));
        assertTrue(run.has(TransferTask.State.TRANSFERRING, DetailedState.TRANSFERRING_END_FILE));
        assertEquals(DetailedState.FINISHED_SUCCESS, run.finish);
    }

    String role(String key) {
        // The role the server recorded for the key's session.
        return server.keys.get(key).sessionRole;
    }

    @Test
    public void receivesAnUploadKeyFromTheRelayInParallelSegments() throws Exception {
        String key = key("mode", "upload");
        DownloadTask task = new DownloadTask(context, key, outUri());
        task.setOption(TransferTask.Option.IS_USING_PARALLEL_TRANSFER, true);
        Run run = run(task);
        assertSuccess(run);
        assertReceived(out, a, b);
        assertEquals("server", role(key));
        assertEquals("complete", server.keys.get(key).sessionState);
        // With the parallel option on, the secondary session must report parallel transfer and use
        // two segments.
        assertTrue(task.secondarySession.usingParallelTransfer && task.secondarySession.segmentCount == 2);
        FileState[] files = (FileState[]) task.getValue(TransferTask.Value.FILE_STATE);
        assertEquals(2, files.length);
        // Both files are complete; a's transfer size equals its full 300000 bytes.
        assertTrue(files[0].isComplete() && files[1].isComplete());
        assertEquals(300000, files[0].getTransferSize());
        assertEquals("b.bin", files[1].getPathName());
        // preserve timestamp (on by default): the sender's modified time
        assertEquals(1500000000000L, new File(out, "a.txt").lastModified());
        // Once a.txt is complete, the temp copy with the extra suffix is gone.
        assertFalse(new File(out, "a.txt.sendanywhere").exists());
    }

    @Test
    public void receivesADirectKeyFromThePeerInTheActiveRole() throws Exception {
        String key = key();
        // With no path in the constructor, the download folder comes from the DOWNLOAD_PATH
        // option.
        DownloadTask task = new DownloadTask(context, key);
        task.setOption(DownloadTask.Option.DOWNLOAD_PATH, outUri());
        assertSuccess(run(task));
        assertReceived(out, a, b);
        assertEquals("active", role(key));
        // The peer's device id is exposed through PEER_DEVICE_ID.
        assertEquals(server.peerDeviceId, task.getValue(TransferTask.Value.PEER_DEVICE_ID));
    }

    @Test
    public void receivesADirectKeyInThePassiveRoleThroughItsHttpFileServer() throws Exception {
        // The passive flag in the spec makes the server give this client the passive role.
        String key = key("passive", true);
        DownloadTask task = new DownloadTask(context, key, outUri());
        assertSuccess(run(task));
        assertReceived(out, a, b);
        assertEquals("passive", role(key));
        // TRANSFERRING_PASSIVE only comes with progress 100 ms after a file began: the role shows it,
        // and the port the client listens on (HttpFileServer's first free one) is the one the peer used
        assertEquals(KeyQueryRequest.ConnectionRole.PASSIVE, task.secondarySession.role);
        assertTrue(task.secondarySession.getChunk(0).url.startsWith("http://127.0.0.1:" + HttpFileServer.port + "/"));
    }

    @Test
    public void receivesAHybridKeyThroughTheRelayFirst() throws Exception {
        String key = key("mode", "hybrid");
        DownloadTask task = new DownloadTask(context, key, outUri());
        assertSuccess(run(task));
        assertReceived(out, a, b);
        // In hybrid mode the primary session completes the transfer, while the secondary one never
        // gets a state from a reply.
        assertEquals("complete", task.primarySession.state);
        assertNull(task.secondarySession.state);
    }

    @Test
    public void resumesAPartlyReceivedTempFileFromItsOffset() throws Exception {
        String key = key("mode", "upload");
        out.mkdirs();
        // the first 100000 bytes already on disk (zeros here, so a full download would show)
        byte[] expected = Files.readAllBytes(a.toPath());
        Arrays.fill(expected, 0, 100000, (byte) 0);
        Files.write(new File(out, "a.txt.sendanywhere").toPath(), Arrays.copyOf(expected, 100000));
        assertSuccess(run(new DownloadTask(context, key, outUri())));
        // The final file is the zeroed 100000-byte prefix followed by the source's remaining
        // 200000 bytes.
        assertArrayEquals(expected, Files.readAllBytes(new File(out, "a.txt").toPath()));
        assertReceived(out, b);
        assertFalse(new File(out, "a.txt.sendanywhere").exists());
    }

    @Test
    public void keepsReceivedNamesInsideTheFolderAndRenamesDuplicates() throws Exception {
        // b is sent under the name ../../b.bin, which points outside the output folder.
        String key = server.makeKey(obj("files", new JSONArray().put(a.getPath()).put(obj("path", b.getPath(), "name", "../../b.bin")),
                "mode", "upload")).getString("key");
        out.mkdirs();
        // An existing a.txt forces the received one onto a new name.
        Files.write(new File(out, "a.txt").toPath(), "mine".getBytes());
        DownloadTask task = new DownloadTask(context, key, outUri());
        assertSuccess(run(task));
        assertEquals("mine", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
        // The incoming a.txt lands as a(1).txt, with the number before the extension, and the
        // user's file is left as it was.
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(out, "a(1).txt").toPath()));
        assertEquals("a(1).txt", ((FileState[]) task.getValue(TransferTask.Value.FILE_STATE))[0].getPathName());
        assertReceived(out, b);
        // ../../ from out reaches the test folder's parent, and nothing may be written there.
        assertFalse(new File(folder.getParentFile(), "b.bin").exists());
    }

    @Test
    public void receivesOnlyTheFilesThatPassTheNameFilters() throws Exception {
        String key = key("mode", "upload");
        // the filter takes the sender's names, also when a name on disk makes the file "a(1).txt"
        out.mkdirs();
        Files.write(new File(out, "a.txt").toPath(), "mine".getBytes());
        // The String[] argument lists the names to receive; only a.txt passes.
        assertSuccess(run(new DownloadTask(context, key, outUri(), new String[] { "a.txt" })));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(out, "a(1).txt").toPath()));
        assertFalse(new File(out, "b.bin").exists());

        // A fresh folder, so the second run does not see the first run's files.
        out = new File(folder, "out2");
        // A Pattern filter: .*\.bin matches b.bin only.
        DownloadTask task = new DownloadTask(context, key, outUri(), Pattern.compile(".*\\.bin"));
        assertSuccess(run(task));
        assertReceived(out, b);
        assertFalse(new File(out, "a.txt").exists());
        // The filtered-out a.txt still has an entry in FILE_STATE, at index 0, marked excluded.
        assertTrue(((FileState[]) task.getValue(TransferTask.Value.FILE_STATE))[0].isExcluded());
    }

    @Test
    public void receivesAPasswordKeyOnlyWithItsPassword() throws Exception {
        String key = key("mode", "upload", "password", "secret");
        // The String after the Uri is the key's password.
        Run run = run(new DownloadTask(context, key, outUri(), "wrong"));
        assertTrue(run.hasError(DetailedState.ERROR_WRONG_PASSWORD));
        assertEquals(DetailedState.FINISHED_ERROR, run.finish);
        // A wrong password ends the run before the output folder is made.
        assertFalse(out.exists());

        assertSuccess(run(new DownloadTask(context, key, outUri(), "secret")));
        assertReceived(out, a, b);
    }

    @Test
    public void reportsAnUnknownKeyAndADownloadPathThatCannotBeMade() throws Exception {
        // 999999 is a key the server does not know.
        Run run = run(new DownloadTask(context, "999999", Uri.fromFile(folder)));
        assertTrue(run.hasError(DetailedState.ERROR_NO_EXIST_KEY));
        assertEquals(DetailedState.FINISHED_ERROR, run.finish);

        String key = key("mode", "upload");
        // This path lies under the regular file a.txt, so no folder can be made there.
        run = run(new DownloadTask(context, key, Uri.fromFile(new File(a, "out"))));
        assertTrue(run.hasError(DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH));
        assertEquals(DetailedState.FINISHED_ERROR, run.finish);
        // The failure reaches the server as the session state fail.
        assertEquals("fail", server.keys.get(key).sessionState);
    }
}
