/*
 * Runs a file transfer for a key: it authenticates, opens two KeyQueryRequest sessions on that
 * key, then repeats rounds in which it agrees a state with the server and streams each file's
 * chunk. The `run` method drives the sequence: `performAuthentication`, then either
 * `transferHybrid` or `performTransfer` on the secondary session, then `reportResult`. Each round
 * in `processSession` calls `negotiateMode` and, while the state is "transfer", `transferFiles`,
 * which maps every chunk URL to its file index in `urlIndexMap`. `ProgressHandler` uses that same
 * map to route stream callbacks back into `fileStates`. Subclasses supply negotiation, hybrid
 * transfer, chunk setup and per-file completion, and `onStateChanged` turns the final state into
 * analytics messages sent through `handler`.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.lanlazo.paprika.transfer.api.KeyQueryRequest;
import com.lanlazo.paprika.transfer.http.NetworkDeviceInfo;
import com.lanlazo.paprika.transfer.http.OsInfo;
import com.lanlazo.paprika.transfer.http2.StreamTransfer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * The base class owns the retry loop, network waiting, throttled progress and result reporting;
 * the subclass decides what each round sends and receives.
 */
public abstract class TransferTask extends AuthBaseTask {

    /**
     * Extends the parent's codes, which also supply ERROR_SERVER_NETWORK,
     * ERROR_SERVER_WRONG_PROTOCOL, UNKNOWN and the FINISHED_* codes used below. The PREPARING
     * codes are emitted in preparation order, and `ProgressHandler` picks among the TRANSFERRING
     * codes.
     */
    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int PREPARING_REQUEST_KEY = 2570;
        public static final int PREPARING_UPDATED_KEY = 2571;
        public static final int PREPARING_REQUEST_MODE = 2572;
        public static final int PREPARING_UPDATED_MODE = 2573;
        public static final int PREPARING_UPDATED_FILE_LIST = 2574;
        /**
         * Sent once by `waitForNetwork`, and only when its first connectivity check fails.
         */
        public static final int PREPARING_WAIT_NETWORK = 2575;
        //Transfer
        public static final int TRANSFERRING_ACTIVE = 25601;
        public static final int TRANSFERRING_PASSIVE = 25602;
        public static final int TRANSFERRING_SERVER = 25603;
        public static final int TRANSFERRING_START_NEW_FILE = 25604;
        public static final int TRANSFERRING_END_FILE = 25605;
        public static final int TRANSFERRING_RESUME = 25606;
        public static final int TRANSFERRING_PAUSE = 25607;

        /**
         * `processSession` throws the first two when a file transfer fails; `run` reports
         * ERROR_FILE_BY_PEER when a session's peerError is set.
         */
        public static final int ERROR_FILE_NETWORK = 522;
        public static final int ERROR_FILE_WRONG_PROTOCOL = 523;
        public static final int ERROR_FILE_BY_PEER = 524;
    }

    public static class State extends AuthBaseTask.State {
        public static final int TRANSFERRING = 100;
    }

    /**
     * `setOption` handles these keys after the parent has seen the same call.
     */
    public static class Option extends AuthBaseTask.Option {
        public static final int IS_USING_PARALLEL_TRANSFER = 0x101;
        public static final int IS_ONLY_WIFI_TRANSFER = 0x102;
    }

    /**
     * `setOptionValues` keeps this object so that `waitForNetwork` can re-read the Wi-Fi-only
     * setting on every check.
     */
    public interface IOption extends AuthBaseTask.IOption {
        boolean isUsingParallelTransfer();
        boolean isOnlyWiFiTransfer();
    }

    /**
     * Keys answered by `getValue`; other keys go to the parent.
     */
    public static class Value extends AuthBaseTask.Value {
        public static final int KEY = 0x100;
        public static final int FILE_STATE = 0x101;
        public static final int PEER_DEVICE_ID = 0x102;
        public static final int EXPIRES_TIME = 0x103;
        public static final int MODE = 0x104;
    }

    /**
     * `run` takes the hybrid path only for HYBRID and only when the device network type is not
     * "mobile"; every other case transfers on the secondary session alone.
     */
    public enum Mode {
        DIRECT,
        UPLOAD,
        HYBRID
    }

    /**
     * `transferFiles` creates a new handler for each round, so the throttle timer starts from zero
     * in every round.
     */
    public class ProgressHandler implements StreamTransfer.ProgressListener {
        public KeyQueryRequest session;
        /**
         * Time of the last TRANSFERRING update sent by this handler; it limits those updates to
         * one per 100 ms.
         */
        public long lastProgressTime = 0;

        public ProgressHandler(KeyQueryRequest session) {
            this.session = session;
        }

        @Override
        public void onStateChanged(URL url, Uri path, long transferred, long length, StreamTransfer.TransferState state) {
            Integer index;
            // The lookup holds the map's lock, and a URL that was never registered is ignored.
            synchronized (urlIndexMap) {
                index = urlIndexMap.get(url);
            }
            if (index == null) return;
            FileState fileState = fileStates[index];

            if (fileState == null) return;

            // A negative totalSize means the size is unknown; the first non-negative length
            // reported by the stream fills it in.
            if (fileState.getTotalSize() < 0 && length >= 0) {
                fileState.totalSize = length;
            }

            synchronized (fileState) {
                if (!fileState.isExcluded()) {
                    // Keeps the count from going down, so a resumed or parallel segment that
                    // reports fewer bytes cannot move progress backwards: with 800 recorded and
                    // 500 reported, the value stays 800.
                    fileState.transferredSize = Math.max(fileState.transferredSize, transferred);
                }
            }
            // Stores the raw count for each file index; `transferFiles` compares it with the chunk
            // position to decide whether it can skip the file.
            long[] chunkOffsets = session.chunkOffsets;
            if (chunkOffsets != null && index < chunkOffsets.length) {
                chunkOffsets[index] = transferred;
            }
            // `completed` is set before `onFileCompleted` runs, so later callbacks for the same
            // file return here.
            if (fileState.completed)
                return;
            // END alone is not enough: the file must also pass the size check, or the END is
            // reported as a pause below.
            if (state == StreamTransfer.TransferState.END && fileState.isTransferDone()) {
                fileState.completed = true;
                onFileCompleted(fileState);
            }

            // BEGIN gives start-new or resume depending on `started`; END gives end-file or pause;
            // any other state is labelled by the session's connection role.
            int progressState;
            if (state == StreamTransfer.TransferState.BEGIN) {
                if (!fileState.started)
                    progressState = TransferTask.DetailedState.TRANSFERRING_START_NEW_FILE;
                else
                    progressState = TransferTask.DetailedState.TRANSFERRING_RESUME;
            } else if (state == StreamTransfer.TransferState.END) {
                if (fileState.completed)
                    progressState = TransferTask.DetailedState.TRANSFERRING_END_FILE;
                else
                    progressState = TransferTask.DetailedState.TRANSFERRING_PAUSE;
            } else {
                KeyQueryRequest.ConnectionRole role = session.role;
                if (role == KeyQueryRequest.ConnectionRole.ACTIVE) {
                    progressState = TransferTask.DetailedState.TRANSFERRING_ACTIVE;
                } else if (role == KeyQueryRequest.ConnectionRole.PASSIVE) {
                    progressState = TransferTask.DetailedState.TRANSFERRING_PASSIVE;
                } else {
                    progressState = TransferTask.DetailedState.TRANSFERRING_SERVER;
                }
            }

            // `started` is set only after the label is chosen, so the first BEGIN reports
            // START_NEW_FILE and later ones report RESUME.
            if (state == StreamTransfer.TransferState.BEGIN) {
                fileState.started = true;
            }

            long now = System.currentTimeMillis();
            // Nothing is sent while the size is -1 or the file is excluded. BEGIN and END always
            // go out; TRANSFERRING goes out only when no message 1 is queued and 100 ms have
            // passed. With the last update at 1000, a callback at 1050 is dropped and one at 1100
            // is sent.
            if (fileState.getTotalSize() != -1 && (state != StreamTransfer.TransferState.TRANSFERRING || (!handler.hasMessages(1) && now - lastProgressTime >= 100)) && !fileState.isExcluded()) {
                progress(State.TRANSFERRING, progressState, fileState);
                lastProgressTime = now;
            }
        }
    }

    /**
     * Progress of one file; the transfer code, `isAllFilesComplete` and the analytics code all
     * read it.
     */
    public class FileState {

        public Uri file;
        public long totalSize;
        public long transferredSize;
        public long offset;
        public String pathName;
        public boolean started;
        public boolean completed;

        public FileState(Context context, Uri file, String pathName, long transferredSize, long totalSize, long offset) {
            init(context, file, pathName, transferredSize, totalSize, offset);
        }

        /**
         * On a plain FileState this always throws, so callers need an override that resolves the
         * path.
         */
        public Uri getTempPath() {
            throw new IllegalStateException("Temp file path is not resolved.");
        }

        /**
         * Same non-decreasing rule as the progress callback; an excluded file keeps its count.
         */
        public synchronized void addTransferredSize(long transferredSize) {
            if (!isExcluded()) {
                this.transferredSize = Math.max(this.transferredSize, transferredSize);
            }
        }

        /**
         * An override that returns true makes the file count as done, freezes its count and stops
         * its progress updates.
         */
        public boolean isExcluded() {
            return false;
        }

        /**
         * Can be called again on the same object: totalSize and offset are replaced, but
         * transferredSize keeps the larger value. Re-initialising with 0 after 400 bytes leaves
         * 400.
         */
        public synchronized void init(Context context, Uri file, String pathName, long transferredSize, long totalSize, long offset) {
            this.file = file;
            this.pathName = pathName;
            this.transferredSize = Math.max(this.transferredSize, transferredSize);
            this.totalSize = totalSize;
            this.offset = offset;
        }

        /**
         * With a known size, the file is done when transferred >= total (1000 of 1000 is true).
         * With size -1, any byte counts (0 is false). An excluded file is always done.
         */
        public synchronized boolean isTransferDone() {
            return (totalSize != -1 && transferredSize >= totalSize)
                    || (totalSize == -1 && transferredSize > 0)
                    || isExcluded();
        }

        public Uri getFile() {
            return file;
        }

        public String getPathName() {
            return pathName;
        }

        public long getTotalSize() {
            return totalSize;
        }

        /**
         * Negative counts read as 0, so the sums in `getTransferredSize` and the speed figure are
         * never pulled down.
         */
        public synchronized long getTransferSize() {
            return transferredSize >= 0 ? transferredSize : 0;
        }

        /**
         * Needs both the flag set by the END callback and the size check, so a size reached
         * without END is not yet complete.
         */
        public boolean isComplete() {
            return completed && isTransferDone();
        }
    }

    /**
     * Written by `transferFiles` and read by `ProgressHandler`; the shown code never removes
     * entries, so URLs from earlier rounds still resolve.
     */
    public final Map<URL, Integer> urlIndexMap = new HashMap<URL, Integer>();

    /**
     * `run` reads this to choose between the hybrid and the single-session path.
     */
    public Mode mode = Mode.DIRECT;

    public String key;
    public String peerDeviceId;
    public long expiresTime;
    public FileState[] fileStates;
    public boolean usingParallelTransfer;
    public boolean onlyWiFiTransfer;
    /**
     * Updated in every `processSession` round; at the finish it becomes the "network_" analytics
     * event.
     */
    public String networkType;

    /**
     * Both are cleared at the start of `run`; only the primary is flagged primary, and a transfer
     * on it throttles the secondary.
     */
    public KeyQueryRequest primarySession;
    public KeyQueryRequest secondarySession;

    /**
     * `waitForNetwork` updates this every tenth second.
     */
    public AtomicBoolean networkAvailable = new AtomicBoolean(true);
    /**
     * Applied to both sessions when not null.
     */
    public String sessionToken;
    public IOption option;

    public TransferTask(Context context) {
        super(context);
    }

    /**
     * `processSession` reads session.state right after this call, so the state left here decides
     * what the round does. A true return announces an updated file list.
     */
    public abstract boolean negotiateMode(KeyQueryRequest session, String localState, NetworkDeviceInfo info) throws TaskException, IOException, JSONException;

    /**
     * `run` passes the secondary session as direct and the primary as relay, ignores the return
     * value and judges the outcome from primarySession.
     */
    public abstract boolean transferHybrid(KeyQueryRequest directSession, KeyQueryRequest relaySession);

    /**
     * Called by `transferFiles` once per file before the segments run; initialPosition is never
     * negative.
     */
    public abstract void transferChunk(StreamTransfer streamTransfer, URL url, FileState fileState, long initialPosition);
    /**
     * Called from the progress callback the first time a file ends with its size satisfied.
     */
    public abstract void onFileCompleted(FileState fileState);

    /**
     * Any code not named here, ERROR_SERVER_NETWORK included, yields null.
     */
    public String getErrorName(int errorType) {
        switch (errorType) {
            case DetailedState.ERROR_FILE_NETWORK:
                return "SOCKET_OR_FILE_IO_ERROR";
            case DetailedState.ERROR_FILE_WRONG_PROTOCOL:
                return "URL_PROTOCOL_ERROR";
            case DetailedState.ERROR_FILE_BY_PEER:
                return "BY_PEER_ERROR";
            case DetailedState.ERROR_SERVER_WRONG_PROTOCOL:
                return "JSON_PROTOCOL_ERROR";
            case DetailedState.UNKNOWN:
                return "RETRY_EXCEEDED_OR_UNKNOWN";
            default:
                return null;
        }
    }

    /**
     * Returns true only when the last state read from a successful round is "complete"; a failure
     * leaves the previous state in place.
     */
    public boolean performTransfer(KeyQueryRequest session) {
        long transferredSize = getTransferredSize();
        String state = null;
        int retryCount = 0;
        // Runs at most 100 negotiation rounds and loops again only while the server state stays
        // "transfer". Failures are retried up to 5 times in a row, with waitSeconds(3) before each
        // retry, and the sixth straight failure gives up. Any new bytes since the last failure
        // reset the count to 0.
        for (int i = 0; i < 100 && !session.cancelled; i++) {
            try {
                processSession(session);
                state = session.state;
                // A state other than "transfer" ends the loop: the round either finished the
                // session or left nothing to send.
                if (!"transfer".equals(state)) {
                    break;
                }
            } catch (TaskException e) {
                e.printStackTrace();
                if (!isCancelled.get() && !session.cancelled) {
                    if (retryCount < 5 && !session.noRetry) {
                        waitSeconds(3);
                        // Any progress since the last attempt resets the retry counter
                        long currentSize = getTransferredSize();
                        // Example: 1000 bytes at the last failure and 1500 now reset the count to
                        // 0; still 1000 raises it by one.
                        if (transferredSize < currentSize) {
                            transferredSize = currentSize;
                            retryCount = 0;
                            continue;
                        }
                        retryCount++;
                        continue;
                    }
                    // Reached after the retries run out or when noRetry is set. The report detail
                    // is "NAME:message", for example "SOCKET_OR_FILE_IO_ERROR:timeout", or the
                    // name alone; it is null for codes without a name. Failures while reporting
                    // are swallowed.
                    progress(State.ERROR, e.errorCode);
                    try {
                        String errorName = getErrorName(e.errorCode);
                        String message = e.getMessage();
                        session.reportState("fail", message != null && errorName != null ? String.format("%s:%s", errorName, message) : errorName,
                                NetworkDeviceInfo.fromContext(context));
                    } catch (Exception ignored) {
                    }
                } else {
                    // A user cancel reports "cancel" with USER_CANCELED; a cancel of the session
                    // alone only notifies the state.
                    try {
                        if (isCancelled.get()) {
                            session.reportState("cancel", "USER_CANCELED", new OsInfo());
                            break;
                        }
                        session.notifyState("cancel");
                    } catch (Exception ignored) {
                    }
                }
                // Every failure that is not retried ends the loop here.
                break;
            }
        }
        return "complete".equals(state);
    }

    @Override
    public void performAuthentication() throws TaskException {
        // Waits for network before asking for a key, because the key request itself needs the
        // network.
        waitForNetwork();

        progress(State.PREPARING, DetailedState.PREPARING_REQUEST_KEY);
        // The parent step must supply `key` and `authTokenValue`, which both sessions use below.
        super.performAuthentication();

        // Both sessions share the same key; only the first is marked primary.
        primarySession = createSession(key);
        primarySession.primary = true;
        secondarySession = createSession(key);

        for (KeyQueryRequest session : new KeyQueryRequest[]{primarySession, secondarySession}) {
            session.startTime = startTime;
            // Each session gets its own AuthTokenValue built from the device id and password.
            session.authToken = new AuthTokenValue(authTokenValue.getDeviceId(), authTokenValue.getDevicePassword());
            session.usingParallelTransfer = usingParallelTransfer;
            if (sessionToken != null) {
                session.setSessionToken(sessionToken);
            }
        }
        // PREPARING_UPDATED_KEY is sent only when a key exists.
        if (key != null) {
            progress(State.PREPARING, DetailedState.PREPARING_UPDATED_KEY, key);
        }
    }

    @Override
    public void performTask() throws TaskException, IOException, JSONException {
        // Preparation is left to the subclass's `prepareRequest`.
        prepareRequest();
    }

    public abstract void prepareRequest() throws TaskException, IOException, JSONException;

    // Nothing to prepare here; a subclass readies its target before each round of a session.
    public void prepareDirectory() {
    }

    /**
     * Overridable factory used for both sessions.
     */
    public KeyQueryRequest createSession(String key) {
        return new KeyQueryRequest(context, key, false);
    }

    public void waitForNetwork() {
        // Up to 1800 one-second steps, so about 30 minutes. Connectivity is checked at i = 0, 10,
        // 20 and so on, so a returning network is noticed within about 10 s.
        for (int i = 0; i < 30 * 60; i++) {
            if (i % 10 == 0) {
                NetworkInfo info = null;
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    info = cm.getActiveNetworkInfo();
                }
                if (option != null) {
                    // Re-reading the option on every check lets a changed Wi-Fi-only setting take
                    // effect while waiting.
                    onlyWiFiTransfer = option.isOnlyWiFiTransfer();
                }
                // Available means connected and not a mobile network while Wi-Fi-only is on.
                if (info != null && info.isConnected() && !(onlyWiFiTransfer && info.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    networkAvailable.set(true);
                } else {
                    networkAvailable.set(false);
                }
            }
            // Returns on cancel or once the network is available; after the full wait it returns
            // anyway with networkAvailable false and no exception.
            if (isCancelled.get() || networkAvailable.get()) {
                break;
            }
            if (i == 0)
                progress(State.PREPARING, DetailedState.PREPARING_WAIT_NETWORK);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt ends the wait early.
                break;
            }
        }
    }

    @Override
    public void run() {
        // Cleared so that, when authentication fails before the sessions exist, the null check
        // below returns after a single FINISHED report.
        primarySession = null;
        secondarySession = null;
        try {
            performAuthentication();
        } catch (TaskException e) {
            // An authentication failure reports FINISHED here, because the result reporting at the
            // end is not reached.
            if (isCancelled.get())
                progress(State.FINISHED, DetailedState.FINISHED_CANCEL);
            else {
                progress(State.ERROR, e.errorCode);
                progress(State.FINISHED, DetailedState.FINISHED_ERROR);
            }
        }
        if (primarySession == null && secondarySession == null) return;

        NetworkDeviceInfo info = NetworkDeviceInfo.fromContext(context);

        KeyQueryRequest lastTaskRequest;
        // The hybrid path is skipped on "mobile" even when the mode is HYBRID.
        if (mode == Mode.HYBRID && !("mobile".equals(info.networkType))) {
            transferHybrid(secondarySession, primarySession);

            // Hybrid counts as done through the primary only when the primary has a transfer task
            // and ended "complete"; otherwise the secondary's state decides the result.
            if (primarySession.transferTask == null || !"complete".equals(primarySession.state)) {
                if (secondarySession.peerError) {
                    progress(State.ERROR, DetailedState.ERROR_FILE_BY_PEER);
                }

                lastTaskRequest = secondarySession;
            } else {
                lastTaskRequest = primarySession;
            }
        } else {
            performTransfer(secondarySession);

            if (secondarySession.peerError) {
                progress(State.ERROR, DetailedState.ERROR_FILE_BY_PEER);
            }

            lastTaskRequest = secondarySession;
        }
        // A null state counts as "fail" in `reportResult`.
        reportResult(lastTaskRequest.state);
    }

    /**
     * One round: wait for network, agree a state with the server, then transfer when the agreed
     * state is "transfer".
     */
    public void processSession(KeyQueryRequest session) throws TaskException {
        waitForNetwork();

        try {
            prepareDirectory();
            progress(State.PREPARING, DetailedState.PREPARING_REQUEST_MODE);
            NetworkDeviceInfo info = NetworkDeviceInfo.fromContext(context);
            networkType = info.networkType;

            // Tells the server what this side thinks: cancelled, complete because every file is
            // complete, or still transferring.
            String localState;
            if (isCancelled.get() || session.cancelled)
                localState = "cancel";
            else {
                if (isAllFilesComplete()) {
                    localState = "complete";
                } else {
                    localState = "transfer";
                }
            }

            boolean updated = negotiateMode(session, localState, info);
            progress(State.PREPARING, DetailedState.PREPARING_UPDATED_MODE);

            if (updated) {
                progress(State.PREPARING, DetailedState.PREPARING_UPDATED_FILE_LIST, fileStates);
            }
        } catch (IOException e) {
            // IOException becomes ERROR_SERVER_NETWORK, JSONException becomes
            // ERROR_SERVER_WRONG_PROTOCOL and any other exception becomes UNKNOWN.
            throw new TaskException(DetailedState.ERROR_SERVER_NETWORK, e.getMessage());
        } catch (JSONException e) {
            throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
        } catch (TaskException e) {
            // Caught before the generic catch so it is not rewrapped as UNKNOWN.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TaskException(DetailedState.UNKNOWN, e.getMessage());
        }

        // Any state other than "complete" or "transfer" also returns without work, and
        // `performTransfer` then stops looping.
        String state = session.state;
        if ("complete".equals(state)) {
            return;
        }

        if ("transfer".equals(state)) {
            // A "transfer" state without a file list counts as a protocol error.
            if (fileStates == null) {
                throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, null);
            }
            // While the primary session transfers, the secondary is held to 50*1024 = 51200
            // through `setSpeedLimit`.
            if (session.primary) {
                //primary task is main channel
                secondarySession.setSpeedLimit(50 * 1024);
            }

            try {
                transferFiles(session);
            } catch (MalformedURLException e) {
                // Caught before IOException, its superclass, so a bad URL gets its own code.
                throw new TaskException(DetailedState.ERROR_FILE_WRONG_PROTOCOL, e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                throw new TaskException(DetailedState.ERROR_FILE_NETWORK, e.getMessage());
            } catch (TaskException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new TaskException(DetailedState.UNKNOWN, e.getMessage());
            } finally {
                // The limit is reset to 0 even when the transfer fails.
                if (session.primary)
                    secondarySession.setSpeedLimit(0);
            }
            return;
        }
    }

    /**
     * Registers every file's chunk with the stream task, then runs all segments in one call.
     */
    public void transferFiles(final KeyQueryRequest session) throws TaskException, IOException {
        final com.lanlazo.paprika.transfer.http2.TransferTask taskTransfer = session.transferTask;
        taskTransfer.listener = new ProgressHandler(session);
        URL url = null;
        try {
            // Cancellation is checked only between files.
            for (int i = 0; i < fileStates.length && !isCancelled.get(); i++) {
                FileState fileState = fileStates[i];

                // A file can be skipped when the offset recorded by the callback equals the
                // chunk's position; it is skipped only if it is also completed, and otherwise it
                // is registered again.
                boolean fastSkip = session.chunkOffsets != null && i < session.chunkOffsets.length
                        && session.chunks != null && i < session.chunks.length
                        && session.chunkOffsets[i] == session.chunks[i].position;

                if (fastSkip) {
                    if (fileState.completed) {
                        continue;
                    }
                }

                KeyQueryRequest.ChunkInfo chunk = session.getChunk(i);
                url = new URL(chunk.url);
                urlIndexMap.put(url, i);

                // A negative chunk offset starts at 0.
                long initialPosition = Math.max(chunk.offset, 0);

                transferChunk(taskTransfer, url, fileState, initialPosition);
            }

            // Uses segmentCount segments when parallel transfer is on, otherwise 1.
            taskTransfer.runSegments(session.usingParallelTransfer ? session.segmentCount : 1);
        } catch (ConnectException | UnknownServiceException e) {
            if (session.role == KeyQueryRequest.ConnectionRole.ACTIVE) {
                int port = url.getPort();
                if (port < 0) {
                    port = url.getDefaultPort();
                }
                session.peerHosts.add(url.getHost() + ":" + port);
            }
            // Both exception types are IOExceptions, so `processSession` turns them into
            // ERROR_FILE_NETWORK.
            throw e;
        }
    }

    @Override
    public void onStateChanged(int state, int detailedState) {
        String category = getAnalyticsCategory();

        // At the end of the task, any code other than a cancel or a failure counts as success.
        if (state == State.ERROR) {
            reportError(detailedState);
        } else if (state == State.FINISHED) {
            String action = "success";
            switch (detailedState) {
                case DetailedState.FINISHED_CANCEL:
                    action = "cancel";
                    break;
                case DetailedState.FINISHED_ERROR:
                    action = "fail";
                    break;
            }

            // Statistics come from the primary if it has a transfer task, else the secondary, else
            // no session.
            KeyQueryRequest session = primarySession != null && primarySession.transferTask != null ? primarySession :
                    secondarySession != null && secondarySession.transferTask != null ? secondarySession : null;

            if (fileStates != null) {
                // Sends file_count, then file_size as the sum of totalSize, where unknown sizes
                // add -1.
                sendEventValue(category, action, "file_count", fileStates.length);

                StringBuilder extension = new StringBuilder();
                HashMap<String, Integer> extensions = new HashMap<>();
                long totalSize = 0;
                for (FileState fileState : fileStates) {
                    long size = fileState.getTotalSize();
                    totalSize += size;

                    String str = "";
                    // Takes the text after the last dot, lower-cased, and only when that dot is
                    // not the first character. "Photo.JPG" gives "jpg"; ".bashrc" and "README"
                    // give "".
                    int pos = fileState.getPathName().lastIndexOf('.');
                    if (pos > 0) {
                        str = fileState.getPathName().substring(pos + 1).toLowerCase(Locale.getDefault());
                    }
                    extensions.put(str,
                            extensions.containsKey(str) ? extensions.get(str) + 1 : 1);
                }

                sendEventValue(category, action, "file_size", totalSize);

                // Sends one file_type event for each extension with its file count.
                for (Map.Entry<String, Integer> pair : extensions.entrySet()) {
                    Bundle params = new Bundle();
                    params.putString("type", pair.getKey());
                    params.putLong("value", pair.getValue());
                    sendEvent(category, action, "file_type", params);
                    if (!extension.toString().isEmpty()) {
                        extension.append(",");
                    }
                    extension.append(pair.getKey()).append(":").append(pair.getValue());
                }


                if (session != null) {
                    long size = session.elapsedTime;
                    // Speed is bytes * 1000 / elapsedTime, so 5,000,000 bytes and 2000 give
                    // 2,500,000; an elapsedTime of 0 or less sends nothing.
                    if (size > 0) {
                        long transfered = 0;
                        for (FileState fileState : fileStates) {
                            transfered += fileState.getTransferSize();
                        }
                        sendEventValue(category, action, "speed", transfered * 1000 / size);
                    }
                }
            }

            if (session != null) {
                String mode;
                // Sends one event naming the session's connection role.
                switch (session.role) {
                    case ACTIVE:
                        mode = "mode_active";
                        sendEvent(category, action, mode, null);
                        break;
                    case PASSIVE:
                        mode = "mode_passive";
                        sendEvent(category, action, mode, null);
                        break;
                    case SERVER:
                        mode = "mode_server";
                        sendEvent(category, action, mode, null);
                        break;
                }
            }

            if (networkType != null) {
                sendEvent(category, action, "network_" + networkType, null);
            }
        }
    }

    public final void sendEvent(String category, String action, String mode, Bundle params) {
        // Posts message 2 with the name "s_category_action_mode"; for example category "c", action
        // "success" and mode "file_count" give "s_c_success_file_count".
        handler.obtainMessage(2, new Object[]{String.format("s_%s_%s_%s", category, action, mode), params}).sendToTarget();
    }

    /**
     * Wraps a single number under the key "value".
     */
    public final void sendEventValue(String category, String action, String mode, long value) {
        Bundle bundle = new Bundle();
        bundle.putLong("value", value);
        sendEvent(category, action, mode, bundle);
    }

    public void reportResult(String state) {
        // A cancel overrides whatever state the server reported.
        if (isCancelled.get()) {
            progress(State.FINISHED, DetailedState.FINISHED_CANCEL);
            return;
        }

        if (state == null) state = "fail";
        switch (state) {
            case "complete":
                progress(State.FINISHED, DetailedState.FINISHED_SUCCESS);
                break;
            case "cancel":
                progress(State.FINISHED, DetailedState.FINISHED_CANCEL);
                break;
            case "fail":
            default:
                progress(State.FINISHED, DetailedState.FINISHED_ERROR);
        }
    }

    @Override
    public Object getValue(int type) {
        Object result = null;

        switch (type) {
            case Value.KEY:
                result = key;
                break;

            case Value.FILE_STATE:
                // Never null: an empty array stands in for a missing file list.
                result = fileStates != null ? fileStates : new FileState[0];
                break;

            case Value.PEER_DEVICE_ID:
                // Prefers the task's own field, then the primary session, then the secondary; the
                // result is null if none is set.
                if (peerDeviceId != null) result = peerDeviceId;

                else if (primarySession != null && primarySession.peerDeviceId != null) {
                    result = primarySession.peerDeviceId;
                } else if (secondarySession != null && secondarySession.peerDeviceId != null) {
                    result = secondarySession.peerDeviceId;
                }
                break;

            case Value.EXPIRES_TIME:
                result = expiresTime;
                break;

            case Value.MODE:
                result = mode;
                break;

            default:
                result = super.getValue(type);
        }
        return result;
    }

    @Override
    public void cancel() {
        super.cancel();

        // Session cancels run on a new thread so the caller is not held up; each field is copied
        // into a local before the null check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KeyQueryRequest primary = primarySession;
                if (primary != null) {
                    primary.cancel();
                }

                KeyQueryRequest secondary = secondarySession;
                if (secondary != null) {
                    secondary.cancel();
                }
            }
        }).start();
    }

    @Override
    public void setOption(int type, Object value) {
        super.setOption(type, value);

        switch (type) {
            case Option.IS_USING_PARALLEL_TRANSFER:
                // The value must be a Boolean: null fails when unboxed, and any other type fails
                // the cast.
                this.usingParallelTransfer = (Boolean) value;
                break;
            case Option.IS_ONLY_WIFI_TRANSFER:
                this.onlyWiFiTransfer = (Boolean) value;
                break;
        }
    }

    public boolean isAllFilesComplete() {
        // A missing list means not complete, so `processSession` reports "transfer". An empty
        // array counts as complete, and the loop holds the array's lock.
        if (fileStates == null) return false;
        synchronized (fileStates) {
            for (FileState fileState : fileStates) {
                if (!fileState.isComplete()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The total of the clamped per-file counts; `performTransfer` compares it between failures to
     * decide whether to reset retries.
     */
    public final long getTransferredSize() {
        long result = 0;
        if (fileStates != null) {
            for (FileState fileState : fileStates) {
                result += fileState.getTransferSize();
            }
        }
        return result;
    }

    @Override
    public void setOptionValues(BaseTask.IOption option) {
        super.setOptionValues(option);
        // Only options that implement this IOption change these fields and get stored for
        // `waitForNetwork`.
        if (option instanceof IOption) {
            IOption opt = (IOption) option;
            usingParallelTransfer = opt.isUsingParallelTransfer();
            onlyWiFiTransfer = opt.isOnlyWiFiTransfer();
            this.option = opt;
        }
    }

    @Override
    public String stateToString(int state) {
        String result = null;
        switch (state) {
            case DetailedState.TRANSFERRING_ACTIVE:
                result = "TRANSFERRING_ACTIVE";
                break;
            case DetailedState.TRANSFERRING_PASSIVE:
                result = "TRANSFERRING_PASSIVE";
                break;
            case DetailedState.TRANSFERRING_SERVER:
                result = "TRANSFERRING_SERVER";
                break;
            case DetailedState.TRANSFERRING_START_NEW_FILE:
                result = "TRANSFERRING_START_NEW_FILE";
                break;
            case DetailedState.TRANSFERRING_END_FILE:
                result = "TRANSFERRING_END_FILE";
                break;
            case State.TRANSFERRING:
                result = "TRANSFERRING";
                break;
            case DetailedState.PREPARING_REQUEST_KEY:
                result = "PREPARING_REQUEST_KEY";
                break;
            case DetailedState.PREPARING_UPDATED_KEY:
                result = "PREPARING_UPDATED_KEY";
                break;
            case DetailedState.PREPARING_REQUEST_MODE:
                result = "PREPARING_REQUEST_MODE";
                break;
            case DetailedState.PREPARING_UPDATED_MODE:
                result = "PREPARING_UPDATED_MODE";
                break;
            case DetailedState.PREPARING_UPDATED_FILE_LIST:
                result = "PREPARING_UPDATED_FILE_LIST";
                break;
            case DetailedState.PREPARING_WAIT_NETWORK:
                result = "PREPARING_WAIT_NETWORK";
                break;
            case DetailedState.ERROR_FILE_NETWORK:
                result = "ERROR_FILE_NETWORK";
                break;
            case DetailedState.ERROR_FILE_WRONG_PROTOCOL:
                result = "ERROR_FILE_WRONG_PROTOCOL";
                break;
            case DetailedState.ERROR_FILE_BY_PEER:
                result = "ERROR_FILE_BY_PEER";
                break;
            case DetailedState.TRANSFERRING_PAUSE:
                result = "TRANSFERRING_PAUSE";
                break;
            case DetailedState.TRANSFERRING_RESUME:
                result = "TRANSFERRING_RESUME";
                break;
        }
        // Codes not named here, including the parent's, are resolved by the parent.
        if (result == null) result = super.stateToString(state);
        return result;
    }
}
