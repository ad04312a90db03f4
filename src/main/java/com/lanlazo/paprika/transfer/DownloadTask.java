/*
 * Receives the files behind a share key into a local folder, resuming partial downloads through
 * per-file temp paths. run() settles downloadPath and then hands over to the base task, which
 * calls the overrides here. prepareRequest resolves the key to a server, peer and mode.
 * prepareDirectory creates and probes the folder, and negotiateMode exchanges file sizes with the
 * server and builds the fileStates array. transferChunk queues segments, onFileCompleted renames
 * finished temp files, and disk-related failures are mapped to DetailedState codes; options from
 * setOption or setOptionValues tune resuming, renaming, timestamps and seed detection.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.lanlazo.paprika.transfer.api.KeyQueryRequest;
import com.lanlazo.paprika.transfer.http.Md5DeviceInfo;
import com.lanlazo.paprika.transfer.http.NetworkDeviceInfo;
import com.lanlazo.paprika.transfer.http2.StreamTransfer;
import com.lanlazo.paprika.transfer.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends TransferTask {
    /**
     * Sent as the "password" field of the key search, and only when non-null.
     */
    public String password = null;
    /**
     * When true and a file's offset is positive, onFileCompleted stamps the file with that offset
     * instead of the current time.
     */
    public boolean preserveTimestamp = true;
    /**
     * When true, an existing file of the expected size is reused; when false, negotiateMode
     * deletes temp files before a transfer that has no file states.
     */
    public boolean resumeIncomplete = true;
    /**
     * When true, an existing file that cannot be resumed forces a numbered name such as
     * "a(1).txt".
     */
    public boolean renameDuplicated = true;
    /**
     * Destination folder; run() replaces it with sourceUri whenever that is set.
     */
    public Uri downloadPath;
    /**
     * Folder given to a constructor; it takes priority over any downloadPath option.
     */
    public Uri sourceUri;
    /**
     * Together with fileNamePattern, this chooses which files are received; see matchesFilter.
     */
    public String[] fileNames;
    public Pattern fileNamePattern;
    /**
     * Set by the probe in prepareDirectory; when true, received names pass through
     * sanitizeFileName.
     */
    public boolean useTempName = false;
    public String seedInfo = null;
    /**
     * Stored inverted, so detection stays off unless IS_DETECT_TORRENT_SEED_INFO is set to true.
     */
    public boolean seedDetectionDisabled = true;
    /**
     * Parsed from the key search's recv_method; any value other than "peer" gives LINK.
     */
    public Method recvMethod = Method.LINK;
    public String termsUrl;

    public enum Method {
        LINK, PEER
    }

    /**
     * Option ids read by setOption.
     */
    public static class Option extends TransferTask.Option {
        public static final int IS_RENAME_OF_DUPLICATED = 4097;
        public static final int IS_RESUME_OF_INCOMPLETED = 4098;
        public static final int IS_PRESERVE_ORIGINAL_TIMESTAMP = 4099;
        public static final int DOWNLOAD_PATH = 4100;
        public static final int IS_DETECT_TORRENT_SEED_INFO = 4101;
    }

    /**
     * Value ids answered by getValue.
     */
    public static class Value extends TransferTask.Value {
        public static final int LINK_SHARING_TERMS_URL = 4096;
        public static final int TORRENT_SEED_INFO = 4097;
        public static final int LINK_DOWNLOAD_METHOD = 4098;
    }

    /**
     * Error codes raised by this task; stateToString gives their names.
     */
    public static class DetailedState extends TransferTask.DetailedState {
        public static final int ERROR_NO_EXIST_KEY = 532;
        public static final int ERROR_FILE_NO_DOWNLOAD_PATH = 533;
        public static final int ERROR_FILE_NO_DISK_SPACE = 534;
        public static final int ERROR_FILE_DISK_NOT_MOUNTED = 535;
        public static final int ERROR_LINK_SHARING_KEY = 536;
        public static final int ERROR_EXCESSIVE_DOWNLOAD = 537;
        public static final int ERROR_WRONG_PASSWORD = 538;
        public static final int ERROR_EXCESSIVE_DOWNLOAD_QUOTA = 539;
        public static final int ERROR_SEED_INFO_EXISTS = 540;
    }

    /**
     * Option source read by setOptionValues, which copies all five settings at once and overwrites
     * earlier setOption calls.
     */
    public interface IOption extends TransferTask.IOption {
        boolean isRenameOfDuplicated();

        boolean isResumeOfIncompleted();

        boolean isPreserveOriginalTimeStamp();

        Uri getDownloadPath();

        boolean isDetectTorrentSeedInfo();
    }

    /**
     * Per-file state whose bytes go to tempUri until onFileCompleted renames it onto the final
     * file.
     */
    public class DownloadFile extends FileState {
        public Uri tempUri;
        /**
         * Taken from matchesFilter; excluded files are still reported to the server but never
         * written.
         */
        public boolean excluded;

        public DownloadFile(Context context, Uri file, String fileKeyPathName,
                            long transferSize, long fileTotalSize, long offset, boolean excluded) {
            super(context, file, fileKeyPathName, transferSize, fileTotalSize, offset);
            this.excluded = excluded;
        }

        @Override
        public Uri getTempPath() {
            return tempUri;
        }

        @Override
        public synchronized void init(Context context, Uri file, String fileKeyPathName, long transferSize, long fileTotalSize, long offset) {
            super.init(context, file, fileKeyPathName, transferSize, fileTotalSize, offset);

            // Names that would exceed 255 characters with the suffix are replaced by their hash
            if (FileHelper.getName(context, file).length() + 13 > 255) {
                tempUri = FileHelper.getChild(context, FileHelper.getParent(context, file),
                        Md5DeviceInfo.md5(FileHelper.getName(context, file))
                                + ".sendanywhere");
            } else {
                tempUri = Uri.parse(file.toString() + ".sendanywhere");
            }
        }

        @Override
        public boolean isExcluded() {
            return excluded;
        }
    }

    public DownloadTask(Context context, String key) {
        super(context);
        this.key = key;
    }

    /**
     * Every Uri constructor stores sourceUri, not downloadPath, so run() prefers it over the
     * option value.
     */
    public DownloadTask(Context context, String key, Uri downloadPath) {
        super(context);
        this.key = key;
        this.sourceUri = downloadPath;
    }

    public DownloadTask(Context context, String key, String password) {
        super(context);
        this.key = key;
        this.password = password;
    }

    public DownloadTask(Context context, String key, String[] fileNames) {
        super(context);
        this.key = key;
        this.fileNames = fileNames;
    }

    public DownloadTask(Context context, String key, Pattern fileNamePattern) {
        super(context);
        this.key = key;
        this.fileNamePattern = fileNamePattern;
    }

    public DownloadTask(Context context, String key, Uri downloadPath, String password) {
        super(context);
        this.key = key;
        this.sourceUri = downloadPath;
        this.password = password;
    }

    public DownloadTask(Context context, String key, Uri downloadPath, String[] fileNames) {
        super(context);
        this.key = key;
        this.sourceUri = downloadPath;
        this.fileNames = fileNames;
    }

    public DownloadTask(Context context, String key, Uri downloadPath, Pattern fileNamePattern) {
        super(context);
        this.key = key;
        this.sourceUri = downloadPath;
        this.fileNamePattern = fileNamePattern;
    }

    public DownloadTask(Context context, String key, String[] fileNames, String password) {
        super(context);
        this.key = key;
        this.fileNames = fileNames;
        this.password = password;
    }

    public DownloadTask(Context context, String key, Pattern fileNamePattern, String password) {
        super(context);
        this.key = key;
        this.fileNamePattern = fileNamePattern;
        this.password = password;
    }

    public DownloadTask(Context context, String key, Uri downloadPath, String[] fileNames, String password) {
        super(context);
        this.key = key;
        this.sourceUri = downloadPath;
        this.fileNames = fileNames;
        this.password = password;
    }

    public DownloadTask(Context context, String key, Uri downloadPath, Pattern fileNamePattern, String password) {
        super(context);
        this.key = key;
        this.sourceUri = downloadPath;
        this.fileNamePattern = fileNamePattern;
        this.password = password;
    }

    /**
     * Tries the send-info query first and falls back to the receive-info query only when that
     * fails and the task is not cancelled.
     */
    @Override
    public boolean transferHybrid(KeyQueryRequest recvInfoKeyQuery, KeyQueryRequest sendInfoKeyQuery) {

        boolean result = performTransfer(sendInfoKeyQuery);

        if (!result && !isCancelled.get()) {
            result = performTransfer(recvInfoKeyQuery);
        }

        return result;
    }

    @Override
    @SneakyThrows
    public void prepareDirectory() {
        File external = Environment.getExternalStorageDirectory();
        // The mounted check applies only to folders under external storage; other locations skip
        // it.
        if (downloadPath.getPath().startsWith(external.getPath())
                && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            progress(State.ERROR, DetailedState.ERROR_FILE_DISK_NOT_MOUNTED);
            throw new TaskException(DetailedState.ERROR_FILE_DISK_NOT_MOUNTED, "Disk not mounted");
        }
        Uri dir = downloadPath;
        if (!FileHelper.exists(context, dir)) {
            // Plain file URIs are created with File.mkdir, which makes only the last level; other
            // URIs are created through their parent and name.
            if ("file".equals(dir.getScheme())) {
                FileHelper.toFile(dir).mkdir();
            } else {
                Uri parent = FileHelper.getParent(context, dir);
                String name = FileHelper.getName(context, dir);
                FileHelper.createDirectory(context, parent, name);
            }
        }
        // Checked again so that a failed creation surfaces as ERROR_FILE_NO_DOWNLOAD_PATH.
        if (!FileHelper.exists(context, dir)) {
            progress(State.ERROR, DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH);
            throw new TaskException(DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH, "Cannot find path");
        }

        // Probe whether the target accepts file names with special characters
        Uri temp = FileHelper.getChild(context, dir, ".?");

        // If the probe file ".?" can be created, names are kept as received and the probe is
        // removed; otherwise useTempName turns on sanitizing and any leftover "._" file in the
        // folder is removed.
        if (!FileHelper.exists(context, temp)) {
            FileHelper.createFile(context, temp);
        }

        if (FileHelper.exists(context, temp)) {
            useTempName = false;
            FileHelper.delete(context, temp);

        } else {
            useTempName = true;
            temp = FileHelper.getChild(context, dir, "._");

            if (FileHelper.exists(context, temp)) {
                FileHelper.delete(context, temp);
            }
        }
        super.prepareDirectory();
    }

    @Override
    public void transferFiles(KeyQueryRequest request) throws TaskException, IOException {
        // An IOException becomes ERROR_FILE_NO_DISK_SPACE when the folder reports zero free bytes,
        // when its cause is an ErrnoException with ENOSPC on API 21 and later, or when its message
        // contains "ENOSPC" on older releases; any other IOException is rethrown unchanged.
        try {
            super.transferFiles(request);
        } catch (IOException e) {
            long leftSpace = FileHelper.getAvailableSpace(context, downloadPath);
            if (leftSpace == 0) {
                throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (e.getCause() instanceof ErrnoException) {
                        if (((ErrnoException)e.getCause()).errno == OsConstants.ENOSPC) {
                            throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
                        }
                    }
                } else if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                    throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
                }
                throw e;
            }
        }
    }

    @Override
    public void transferChunk(StreamTransfer transfer, URL fromUrl, FileState fileState, long fromOffset) {
        // Included files get a segment writing into the temp path from fromOffset; excluded files
        // get a segment with a null target whose offset is the file's total size. Both casts
        // require transfer to be the http2 TransferTask.
        if (!fileState.isExcluded()) {
            Uri internal = fileState.getTempPath();
            com.lanlazo.paprika.transfer.http2.TransferTask segmented = (com.lanlazo.paprika.transfer.http2.TransferTask) transfer;
            segmented.segments.add(segmented.new Segment(false, fromUrl, internal, fromOffset));
        } else {
            long toOffset = fileState.getTotalSize();
            com.lanlazo.paprika.transfer.http2.TransferTask segmented = (com.lanlazo.paprika.transfer.http2.TransferTask) transfer;
            segmented.segments.add(segmented.new Segment(false, fromUrl, null, toOffset));
        }
    }

    @Override
    public void onFileCompleted(FileState fileState) {
        // Excluded files have no temp or final file to finish.
        if (fileState.isExcluded()) return;

        // An existing file at the final path is deleted first so that the temp file can take its
        // name; a failed rename is only logged.
        if (fileState.isComplete()) {
            if (FileHelper.exists(context, fileState.getFile())) {
                FileHelper.delete(context, fileState.getFile());
            }

            if (!FileHelper.rename(context, fileState.getTempPath(), new File(fileState.getPathName()).getName())) {
                Log.e(getClass().getName(), "Rename error: " + fileState.getTempPath() + " -> " + fileState.getFile());
            }
        }

        // The offset is treated as seconds and scaled to milliseconds, so 1700 gives 1,700,000 ms;
        // when preserveTimestamp is off or the offset is 0, the current time is used. This runs
        // even for incomplete files.
        if (!FileHelper.setLastModified(context, fileState.getFile(), preserveTimestamp && fileState.offset > 0 ? fileState.offset * 1000 : System.currentTimeMillis())) {
            Log.e(getClass().getName(), "set modified time error: " + fileState.getFile().getPath());
        }
    }

    /**
     * A normal key fills key, peerDeviceId, sessionToken, mode, expiresTime, recvMethod and
     * seedInfo from the key search. A link-sharing key saves its credentials and always ends in
     * ERROR_LINK_SHARING_KEY.
     */
    @Override
    public void prepareRequest() throws TaskException, IOException, JSONException {
        try {
            JSONObject requestParams = null;

            if (password != null) {
                requestParams = new JSONObject();

                requestParams.put("password", password);
            }

            // URLEncoder turns spaces into "+", which is not a space inside a path, so they become
            // "%20": "my key" is sent as key/search/my%20key.
            URL url = new URL(apiUrl, "key/search/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
            JSONObject response = session.request(url, requestParams);

            if (!response.optBoolean("is_link_sharing", false)) {
                // optString falls back to the current key here, so the missing-key check below
                // reads the raw field with a null default instead.
                key = response.optString("key", key);
                peerDeviceId = response.optString("device_id", null);
                sessionToken = resolveUrl(response.optString("server", null));

                if (response.optString("key", null) == null) {
                    throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
                }

                // A missing mode means direct, and an unknown mode string leaves this.mode
                // unchanged.
                String mode = response.optString("mode", "direct");

                if (mode.equals("direct")) {
                    this.mode = TransferTask.Mode.DIRECT;
                } else if (mode.equals("upload")) {
                    this.mode = TransferTask.Mode.UPLOAD;
                } else if (mode.equals("hybrid")) {
                    this.mode = TransferTask.Mode.HYBRID;
                }

                // Defaults to 0 when the response has no expires_time.
                expiresTime = response.optLong("expires_time", 0);

                String recvMethod = response.optString("recv_method", "link");

                this.recvMethod = recvMethod.equals("peer") ? Method.PEER : Method.LINK;
                this.seedInfo = response.optString("seed_info", null);

                // With detection enabled, a peer download that carries seed info is refused with
                // ERROR_SEED_INFO_EXISTS.
                if (isSeedDetectionEnabled()) {
                    if (this.recvMethod == Method.PEER) {
                        if (seedInfo != null) {
                            throw new TaskException(DetailedState.ERROR_SEED_INFO_EXISTS);
                        }
                    }
                }
            } else {
                this.termsUrl = response.optString("terms_url", null);
                String authzKey = response.optString("authz_key", null);
                String deviceId = response.optString("device_id", null);

                // The authz key is stored under "auth_key"; commit() writes synchronously, so both
                // values are saved before ERROR_LINK_SHARING_KEY is thrown.
                SharedPreferences.Editor editor = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE).edit();
                editor.putString("auth_key", authzKey);
                editor.putString("device_id", deviceId);
                editor.commit();

                throw new TaskException(DetailedState.ERROR_LINK_SHARING_KEY);
            }
        } catch (IOException e) {
            // Uses the session's last status and error field: 403 with excessive_download, 400
            // with wrong_password and 429 with excessive_download_quota each get their own code,
            // 404 always gives ERROR_NO_EXIST_KEY, and anything else rethrows the original
            // IOException.
            int statusCode = session.responseCode;
            String errorCode = session.responseBody.optString("error");

            switch (statusCode) {
                case HttpURLConnection.HTTP_FORBIDDEN:
                    if ("excessive_download".equals(errorCode)) {
                        throw new TaskException(DetailedState.ERROR_EXCESSIVE_DOWNLOAD, e.getMessage());
                    }
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    if ("wrong_password".equals(errorCode)) {
                        throw new TaskException(DetailedState.ERROR_WRONG_PASSWORD, e.getMessage());
                    }
                    break;
                case 429:
                    if ("excessive_download_quota".equals(errorCode)) {
                        throw new TaskException(DetailedState.ERROR_EXCESSIVE_DOWNLOAD_QUOTA, e.getMessage());
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
            }

            throw e;
        }
    }

    /**
     * Runs at most two query rounds. Each round reports every known file's on-disk size and
     * modification time, then merges the server's chunk list into fileStates by index. If the
     * server answers "query", free space is checked and the loop repeats with "transfer"; any
     * other answer ends it. Returns true when at least one chunk was processed.
     */
    @Override
    public boolean negotiateMode(KeyQueryRequest request, String nextAction, NetworkDeviceInfo device) throws TaskException, IOException, JSONException {

        boolean negotiatedPathSelection = false;

        for (int loop = 0; loop < 2; ++loop) {
            boolean clearTempUri = false;

            // A "transfer" with no file states cannot resume, so with resuming off the temp files
            // are cleared after this round; otherwise the round becomes a "query".
            if ("transfer".equals(nextAction) && fileStates == null) {
                if (!resumeIncomplete) {
                    clearTempUri = true;
                } else {
                    nextAction = "query";
                }
            }
            final int size = fileStates == null ? 0 : fileStates.length;

            if (fileStates != null) {
                KeyQueryRequest.FileInfo[] fileInfos = new KeyQueryRequest.FileInfo[size];

                for (int i = 0; i < size; i++) {
                    Uri targetTemp = fileStates[i].getTempPath();
                    // A file with 4 MB in its temp file reports 4 MB, a complete file reports its
                    // final file, a missing target reports -1, and an excluded file claims its
                    // full size.
                    Uri targetPath = (targetTemp == null || fileStates[i].isComplete()) ?
                            fileStates[i].getFile() : targetTemp;
                    long tempSize = fileStates[i].isExcluded() ?
                            fileStates[i].getTotalSize() :
                            (FileHelper.exists(context, targetPath)) ? FileHelper.getLength(context, targetPath) : -1;

                    // The modification time is sent in seconds.
                    fileInfos[i] = new KeyQueryRequest.FileInfo(
                            fileStates[i].getPathName()
                            , tempSize
                            , FileHelper.getLastModified(context, targetPath) / 1000
                    );
                }

                request.fileInfos = fileInfos;
            }

            request.query(nextAction, null, device);

            int count = request.getCount();

            if (count > 0) {
                if (fileStates != null) {
                    // Arrays.copyOf keeps existing states by index and pads with nulls or
                    // truncates, so chunk i is matched to state i purely by position.
                    if (fileStates.length != count) {
                        fileStates = Arrays.copyOf(fileStates, count);
                    }
                } else {
                    fileStates = new DownloadFile[count];
                }

                for (int i = 0; i < count; ++i) {
                    KeyQueryRequest.ChunkInfo chunk = request.getChunk(i);

                    if (fileStates[i] != null) {
                        // For a known file the transferred size is added, and only a changed total
                        // size is stored.
                        fileStates[i].addTransferredSize(chunk.transferSize);

                        if (chunk.totalSize == fileStates[i].getTotalSize()) {
                            continue;
                        }

                        fileStates[i].totalSize = chunk.totalSize;
                    } else {
                        String name;

                        // New names are sanitized when required, then normalized into
                        // downloadPath, then made unique; matchesFilter still sees the raw chunk
                        // name.
                        if (useTempName) {
                            name = sanitizeFileName(chunk.name);
                        } else {
                            name = chunk.name;
                        }

                        name = findAvailableName(withinDownloadPath(name), chunk.totalSize);

                        Uri file = FileHelper.getChild(context, downloadPath, name);

                        fileStates[i] = new DownloadFile(context, file, name, chunk.transferSize, chunk.totalSize, chunk.offset, matchesFilter(chunk.name));

                        // A complete file with the same size is moved to the temp path so it can be resumed
                        if (resumeIncomplete && !fileStates[i].isExcluded()) {
                            if (FileHelper.exists(context, file)
                                    && FileHelper.getLength(context, file) == chunk.totalSize) {

                                Uri existing = fileStates[i].getFile();
                                Uri tempPath = fileStates[i].getTempPath();
                                String tempName = FileHelper.getName(context, tempPath);

                                FileHelper.rename(context, existing, tempName);
                            }
                        }
                    }

                    // Set for every processed chunk, including ones whose size did not change.
                    negotiatedPathSelection = true;
                }
            }

            // Deleting the temp files here means no partial data is kept when resuming is off.
            if (clearTempUri && fileStates != null) {
                for (FileState fileState : fileStates) {
                    if (fileState != null) {
                        FileHelper.delete(context, fileState.getTempPath());
                    }
                }
            }

            final String nextRequest = request.nextAction;

            if ("query".equals(nextRequest)) {
                long requiredSpace = 0;

                // Only missing bytes count: a 100 MB file with 30 MB already in its temp file adds
                // 70 MB.
                for (FileState fileState : fileStates) {
                    if (fileState.isExcluded()) continue;

                    long fileSize = fileState.getTotalSize();
                    Uri targetTemp = fileState.getTempPath();

                    if (FileHelper.exists(context, targetTemp)) {
                        fileSize -= FileHelper.getLength(context, targetTemp);
                    }

                    requiredSpace += fileSize;
                }

                long availableSpace = FileHelper.getAvailableSpace(context, downloadPath);

                // A value of -1 means unknown and skips the check; otherwise 5% of the free space
                // is held back, so with 1000 MB free, anything over 950 MB required fails.
                if (availableSpace != -1 && requiredSpace > availableSpace * 95 / 100) {
                    throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, "ENOSPC (No space left on device)");
                }

                nextAction = "transfer";
            } else {
                break;
            }
        }

        return negotiatedPathSelection;
    }

    @Override
    public void run() {
        // The constructor folder wins, then the downloadPath option, and then the Downloads folder
        // on external storage; this happens before super.run() is called.
        if (sourceUri != null) {
            downloadPath = sourceUri;
        } else if (downloadPath == null) {
            downloadPath = Uri.fromFile(
                    new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
            );
        }

        super.run();
    }

    @Override
    @SneakyThrows
    public void processSession(KeyQueryRequest recvInfoKeyQuery) throws TaskException {
        // For disk-mount, disk-space and missing-path errors the request is marked noRetry before
        // rethrowing; other failures pass through unchanged. @SneakyThrows allows rethrowing the
        // caught Exception.
        try {
            super.processSession(recvInfoKeyQuery);
        } catch (Exception e) {
            if (e instanceof TaskException) {
                switch (((TaskException) e).errorCode) {
                    case DetailedState.ERROR_FILE_DISK_NOT_MOUNTED:
                    case DetailedState.ERROR_FILE_NO_DISK_SPACE:
                    case DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
                        recvInfoKeyQuery.noRetry = true;
                        break;
                }
            }

            throw e;
        }
    }

    @Override
    public String getAnalyticsCategory() {
        return "recv";
    }


    @Override
    public String getErrorName(int errorCode) {
        // Only the three disk-related codes are named here; others come from the base task.
        switch (errorCode) {
            case DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
                return "DOWNLOAD_PATH_ERROR";
            case DetailedState.ERROR_FILE_NO_DISK_SPACE:
                return "DISK_SPACE_ERROR";
            case DetailedState.ERROR_FILE_DISK_NOT_MOUNTED:
                return "FILE_DISK_NO_MOUNTED_ERROR";
        }
        return super.getErrorName(errorCode);
    }

    @Override
    public void reportResult(String result) {
        // A "wrong_key" result is reported as ERROR_NO_EXIST_KEY before the base task handles it.
        if ("wrong_key".equals(result)) {
            progress(State.ERROR, DetailedState.ERROR_NO_EXIST_KEY);
        }

        super.reportResult(result);
    }

    /**
     * The same default folder that run() uses, built anew on each call.
     */
    public File getDownloadDirectory() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The result becomes the excluded flag. It is true only when a filter exists and the name is
     * neither in fileNames nor a full match of fileNamePattern. With fileNames {"a.txt"}, "a.txt"
     * gives false and "b.txt" gives true; with no filter, nothing is excluded.
     */
    public boolean matchesFilter(String name) {
        if (fileNames == null && fileNamePattern == null) return false;

        if (fileNames != null) {
            if (Arrays.asList(fileNames).contains(name)) return false;
        }

        if (fileNamePattern != null) {
            if (fileNamePattern.matcher(name).matches()) return false;
        }

        return true;
    }

    /**
     * Returns src if usable; otherwise it tries base(1)ext through base(99)ext, split at the last
     * dot after index 0, so "photo.jpg" becomes "photo(1).jpg" and ".hidden" has no extension. If
     * all 99 are taken, src is returned unchanged.
     */
    public String findAvailableName(String src, long size) {
        if (isTargetAvailable(src, size)) return src;

        String name, ext;

        int lastDot = src.lastIndexOf('.');

        if (lastDot > 0) {
            name = src.substring(0, lastDot);
            ext = src.substring(lastDot);
        } else {
            name = src;
            ext = "";
        }

        for (int i = 1; i < 100; i++) {
            String newName = String.format("%s(%d)%s", name, i, ext);
            // The surplus is cut from the base, so a 258-character candidate loses 3 characters
            // and ends at exactly 255.
            if (newName.length() > 255) {
                newName = String.format("%s(%d)%s", name.substring(0, name.length() - (newName.length() - 255)), i, ext);
            }
            if (isTargetAvailable(newName, size)) {
                return newName;
            }
        }

        return src;
    }

    /**
     * Checks run in order. A same-size existing file is accepted when resuming, and an existing
     * file is rejected when renaming duplicates. Otherwise a name is rejected only when another
     * state in this task already uses it. With renameDuplicated off, an existing file of a
     * different size is accepted and later replaced.
     */
    public final boolean isTargetAvailable(String candidate, long size) {
        Uri target = FileHelper.getChild(context, downloadPath, candidate);

        if (resumeIncomplete && FileHelper.exists(context, target) && FileHelper.getLength(context, target) == size) {
            return true;
        }

        if (renameDuplicated && FileHelper.exists(context, target)) {
            return false;
        }

        if (fileStates != null) {
            for (FileState dstStream : fileStates) {
                if (dstStream != null && candidate.equals(dstStream.getPathName())) {
                    return false;
                }
            }
        }

        return true;
    }

    public String sanitizeFileName(String name) {
        // Replaces each of \ ? : * " > < | with "_" and tabs with spaces; backslashes are gone
        // before withinDownloadPath splits the name, so they no longer create sub-folders.
        return name.replaceAll("[\\\\?:*\"><|]", "_").replaceAll("\t", " ");
    }

    // Keeps sub-folders of the received name but drops empty, "." and ".." segments
    private static String withinDownloadPath(String name) {
        // "../docs//./a.txt" becomes "docs/a.txt", and "/.." becomes "_"; backslashes split
        // segments too.
        if (name == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("[/\\\\]")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return sb.length() > 0 ? sb.toString() : "_";
    }

    @Override
    public void setOption(int option, Object value) {
        // Base options are applied first; value must be a Uri or Boolean to match the cast for its
        // id.
        super.setOption(option, value);

        switch (option) {
            case Option.DOWNLOAD_PATH:
                downloadPath = (Uri) value;
                break;
            case Option.IS_PRESERVE_ORIGINAL_TIMESTAMP:
                preserveTimestamp = (Boolean) value;
                break;
            case Option.IS_RENAME_OF_DUPLICATED:
                renameDuplicated = (Boolean) value;
                break;
            case Option.IS_RESUME_OF_INCOMPLETED:
                resumeIncomplete = (Boolean) value;
                break;
            case Option.IS_DETECT_TORRENT_SEED_INFO:
                seedDetectionDisabled = !((Boolean) value);
                break;
        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption option) {
        // The five download settings are overwritten only when the option implements
        // DownloadTask.IOption.
        super.setOptionValues(option);

        if (option instanceof DownloadTask.IOption) {
            DownloadTask.IOption downloadOption = (DownloadTask.IOption) option;

            this.downloadPath = downloadOption.getDownloadPath();
            this.preserveTimestamp = downloadOption.isPreserveOriginalTimeStamp();
            this.renameDuplicated = downloadOption.isRenameOfDuplicated();
            this.resumeIncomplete = downloadOption.isResumeOfIncompleted();
            this.seedDetectionDisabled = !downloadOption.isDetectTorrentSeedInfo();
        }
    }

    @Override
    public Object getValue(int valueName) {
        switch (valueName) {
            case DownloadTask.Value.LINK_SHARING_TERMS_URL:
                return termsUrl;
            case DownloadTask.Value.TORRENT_SEED_INFO:
                return seedInfo;
            case DownloadTask.Value.LINK_DOWNLOAD_METHOD:
                return recvMethod;
        }
        return super.getValue(valueName);
    }

    public boolean isSeedDetectionEnabled() {
        return !seedDetectionDisabled;
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_NO_EXIST_KEY:
                return "ERROR_NO_EXIST_KEY";
            case DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
                return "ERROR_FILE_NO_DOWNLOAD_PATH";
            case DetailedState.ERROR_FILE_NO_DISK_SPACE:
                return "ERROR_FILE_NO_DISK_SPACE";
            case DetailedState.ERROR_FILE_DISK_NOT_MOUNTED:
                return "ERROR_FILE_DISK_NOT_MOUNTED";
            case DetailedState.ERROR_LINK_SHARING_KEY:
                return "ERROR_LINK_SHARING_KEY";
            case DetailedState.ERROR_EXCESSIVE_DOWNLOAD:
                return "ERROR_EXCESSIVE_DOWNLOAD";
            case DetailedState.ERROR_WRONG_PASSWORD:
                return "ERROR_WRONG_PASSWORD";
            case DetailedState.ERROR_EXCESSIVE_DOWNLOAD_QUOTA:
                return "ERROR_EXCESSIVE_DOWNLOAD_QUOTA";
            case DetailedState.ERROR_SEED_INFO_EXISTS:
                return "ERROR_SEED_INFO_EXISTS";
        }
        return super.stateToString(state);
    }
}
