/*
 * Downloads one file from a plain URL through the shared DownloadTask flow. createSession returns
 * an HttpState session, and each time its state is set to "transfer" it builds a new
 * ParallelDownloader. processSession prepares the directory and takes a free file name from the
 * URL path. It registers that name as file 0 and runs the transfer, retrying with the redirect URL
 * carried by a ResponseCodeException. ProgressListener sends the file list and the start of file 0
 * on the first state change, then passes each event on.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.api.KeyQueryRequest;
import com.lanlazo.paprika.transfer.http.NetworkDeviceInfo;
import com.lanlazo.paprika.transfer.http2.ParallelDownloader;
import com.lanlazo.paprika.transfer.http2.StreamTransfer;
import com.lanlazo.paprika.transfer.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadHttpTask extends DownloadTask {
	public class ProgressListener extends TransferTask.ProgressHandler {
		/**
		 * Set after the initial PREPARING and TRANSFERRING reports go out. processSession makes a
		 * new listener on each retry, so a redirect sends them again.
		 */
		public boolean progressSent = false;
		public ProgressListener(KeyQueryRequest session) {
		    super(session);
		}

		@Override
		public void onStateChanged(URL url, Uri uri, long length, long rate, StreamTransfer.TransferState state) {
			// Report the file list and the running file once, on the first state change
			if(!progressSent) {
				DownloadHttpTask.this.progress(State.PREPARING, DetailedState.PREPARING_UPDATED_FILE_LIST, DownloadHttpTask.this.fileStates);
				// Index 0 is the only entry, because processSession always sizes fileStates to
				// one.
				DownloadHttpTask.this.progress(State.TRANSFERRING, DetailedState.TRANSFERRING_START_NEW_FILE, DownloadHttpTask.this.fileStates[0]);
				progressSent = true;
			}

			super.onStateChanged(url, uri, length, rate, state);
		}
	}
	public class HttpState extends KeyQueryRequest {
		@Override
		public void setState(String state) {
			this.state = state;
			if("transfer".equals(state)) {
				// Each switch to "transfer" replaces transferTask, so a redirect retry runs on a
				// new downloader rather than the one that raised the error.
				transferTask = new ParallelDownloader(DownloadHttpTask.this.context);
			}
		}

		public HttpState() {
			super(DownloadHttpTask.this.context, DownloadHttpTask.this.key, false);
			// Assigned directly instead of through setState, so no downloader exists yet;
			// processSession calls setState before it reads transferTask.
			state = "transfer";
		}
	}

	public String downloadUrl;

	@Override
	public KeyQueryRequest createSession(String key) {
		return new HttpState();
	}

	@Override
	public boolean negotiateMode(KeyQueryRequest session, String state, NetworkDeviceInfo myDevice) {
		return false;
	}

	@Override
	public void prepareRequest() {

	}

	@Override
	public void processSession(KeyQueryRequest session) throws TaskException {
		HttpState state = (HttpState)session;
		prepareDirectory();
		if(isAllFilesComplete())
			state.setState("complete");
		else
			state.setState("transfer");

		// When every file is already complete the state is "complete" and nothing is downloaded.
		if(state.state.equals("transfer") == false) return;

		URL key_url = null;
		try {
			key_url = new URL(downloadUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed downloadUrl ends the task before any file entry is created.
			throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
		}

		try {
			if (fileStates == null) fileStates = new DownloadFile[1];

			index_retry:
			for (int retry = 0; retry < 5; retry++) {
				com.lanlazo.paprika.transfer.http2.TransferTask transfer = state.transferTask;
				transfer.listener = new ProgressListener(state);

				FileState[] old_files = fileStates;
				fileStates = new DownloadFile[1];
				
				// The previous attempt's file state, if there is one, is re-initialised for the
				// new name instead of being replaced.
				FileState f = old_files != null ? old_files[0] : null;
				
				String filename = new File(key_url.getPath()).getName();
				if(useTempName)
					filename = sanitizeFileName(filename);
				filename = findAvailableName(filename, 0);
				
				Uri newfile = FileHelper.getChild(context, downloadPath, filename);
				
				if (f != null) {
					fileStates[0] = f;
					fileStates[0].init(context, newfile, filename, 0, -1, 0);
				} else {
					fileStates[0] = new DownloadFile(context, newfile, filename, 0, -1, 0, false);
				}
				// After a redirect the new URL is also mapped to file 0, and the old mapping
				// stays.
				urlIndexMap.put(key_url, 0);
				
				try {
					transferChunk(transfer, key_url, fileStates[0], 0);
					transfer.runSegments(1);

				} catch (StreamTransfer.ResponseCodeException e) {
					// Follow the redirected URL and try again; a fifth redirect is an error
					if (e.url != null && retry < 4) {
						key_url = e.url;
						state.setState("transfer");
						continue index_retry;
					} else throw e;
				}

				// Reached only when the transfer returns without an exception, so a success makes
				// exactly one pass.
				break index_retry;
			}
		} catch (IOException ex) {
	    	throw new TaskException(DetailedState.ERROR_FILE_NETWORK, ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new TaskException(DetailedState.UNKNOWN, ex.getMessage());
	    }
	}

    public DownloadHttpTask(Context context, String downloadUrl, Uri downloadPath) {
		super(context, "Download", downloadPath);
        this.downloadUrl = downloadUrl;
        resumeIncomplete = false;
	}
    
	public DownloadHttpTask(Context context, String downloadUrl) {
		this(context, downloadUrl, null);
    }

	@Override
	public String getAnalyticsCategory() {
		return "download_web";
	}

	@Override
	public void setOptionValues(BaseTask.IOption values) {
		super.setOptionValues(values);
		// Re-applied after the base options, so option values cannot turn resume back on for a web
		// download.
		resumeIncomplete = false;
	}
}
