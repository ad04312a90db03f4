/*
 * Copies bytes between content URIs and streams: sendStream reads a URI from a byte offset into an
 * output stream, and receiveStream writes an input stream into a URI at an offset. Both report
 * BEGIN, then TRANSFERRING after each chunk, then END to an optional listener, and both call
 * throttle with the running absolute byte count. The cancelled flag, set by cancel, cuts
 * throttle's waiting short. The throttle baseline fields belong to the instance, so streams run
 * concurrently on one instance share the same rate baseline.
 */
package com.lanlazo.paprika.transfer.http2;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import com.lanlazo.paprika.transfer.util.FileHelper;

public abstract class StreamTransfer {
    public static enum TransferState {BEGIN, TRANSFERRING, END }
    public static interface ProgressListener {
        /**
         * offset is an absolute byte position that starts at the transfer's offset rather than 0,
         * and length is whatever the caller passed.
         */
        void onStateChanged(URL url, Uri uri, long offset, long length, TransferState state);
    }
    public Context context;
    public ProgressListener listener;
    /**
     * Bytes per second; 0 turns throttling off.
     */
    public long speedLimit;
    public AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Baseline set by the first throttled call; resetting throttleBaseBytes to 0 starts a new
     * baseline on the next limited call.
     */
    public long throttleStartTime;
    public long throttleBaseBytes;

    public StreamTransfer(Context context) {
        this.context = context;
    }

    public abstract void openTransfer(Uri uri, long offset, long size, long modified, URL url) throws IOException;

    public void setSpeedLimit(long bytesPerSecond) {
        this.speedLimit = bytesPerSecond;
    }

    /**
     * A new SimpleDateFormat is built per call because the class is not thread-safe. The day is
     * not zero-padded and the zone is fixed to GMT.
     */
    public String formatHttpDate(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date(time)) + " GMT";
    }

    // Sleeps while the average rate since the first call exceeds speedLimit bytes per second.
    public final void throttle(long amount) {
        if (speedLimit == 0) {
            throttleBaseBytes = 0;
            return;
        }

        if (throttleBaseBytes == 0) {
            throttleBaseBytes = amount;
            throttleStartTime = System.currentTimeMillis();
        }

        for (int i = 0; i < 100 && !cancelled.get(); i++) {
            long t = System.currentTimeMillis() - throttleStartTime;
            // Integer maths: 50000 bytes past the baseline after 200 ms gives 50000/200*1000 =
            // 250000 B/s, so with a 100000 limit it sleeps 100 ms and checks again. Each call
            // waits at most 100 rounds, about 10 s.
            if (t == 0 || (amount - throttleBaseBytes) / t * 1000 <= speedLimit) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // the caller sees the interrupt, and throttling stops
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Returns the bytes copied past offset and closes both streams, so the caller's output stream
     * cannot be reused. END is reported even when a read or write fails.
     */
    public long sendStream(Uri uri, long offset, long length, URL url, OutputStream out) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // skip may pass fewer bytes than asked, so it is repeated until offset is reached
        for (long skipped = 0, n; skipped < offset; skipped += n) {
            if ((n = in.skip(offset - skipped)) <= 0) {
                in.close();
                throw new IOException("Cannot skip to offset " + offset);
            }
        }
        // The buffer is added only after skipping so the skips go straight to the underlying
        // stream.
        InputStream is = new BufferedInputStream(in, 80 * 1024);

        byte[] buffer = new byte[20480];
        int n;
        // Starting at offset keeps progress reports and the throttle baseline in absolute
        // positions.
        long sentTotal = offset;

        if (listener != null) listener.onStateChanged(url, uri, offset, length, TransferState.BEGIN);

        try {
            while ((n = is.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, n);

                sentTotal += n;
                if (listener != null) listener.onStateChanged(url, uri, sentTotal, length, TransferState.TRANSFERRING);
                throttle(sentTotal);
            }
        } finally {
            try {
                is.close();
                out.close();
            }
            catch (IOException e) {
                // close errors are ignored
            }

            if (listener != null) listener.onStateChanged(url, uri, sentTotal, length, TransferState.END);
        }

        return sentTotal - offset;
    }

    /**
     * Creates the parent directory when missing, under the FileHelper class lock so concurrent
     * receivers do not race to create it. A null uri discards the data but still counts and
     * reports it.
     */
    public long receiveStream(URL url, InputStream ss, Uri uri, long offset, long length) throws IOException {
        OutputStream fos = null;
        if (uri != null) {
            Uri root = FileHelper.getParent(context, uri);
            if (FileHelper.exists(context, root) == false) {
                synchronized (FileHelper.class) {
                    if ("file".equals(root.getScheme())) {
                        FileHelper.toFile(root).mkdirs();
                    } else {
                        FileHelper.createDirectory(context, root, false);
                    }
                }
            }

            if (FileHelper.exists(context, uri) || FileHelper.createFile(context, uri)) {
                // Mode "rw" keeps existing content when resuming, so seeking the channel to offset
                // keeps the earlier bytes; mode "w" truncates for a fresh write.
                FileChannel fc = ((FileOutputStream) context.getContentResolver().openOutputStream(uri, offset > 0 ? "rw" : "w")).getChannel();
                if (offset > 0) {
                    fc.position(offset);
                }
                fos = new BufferedOutputStream(Channels.newOutputStream(fc), 80 * 1024);
            } else {
                throw new IOException("Failed to create file");
            }
        } else {
            // no target: the received data is discarded
            fos = new OutputStream() {
                // OutputStream's default write(byte[], int, int) calls this once per byte, so
                // every chunk is dropped.
                @Override public void write(int b) {          }
            };
        }

        byte[] buffer = new byte[20480];
        int n;
        long receivedTotal = offset;

        if (listener != null) listener.onStateChanged(url, uri, offset, length, TransferState.BEGIN);

        try {
            while ((n = ss.read(buffer, 0, buffer.length)) >= 0) {
                fos.write(buffer, 0, n);

                receivedTotal += n;
                if (listener != null) listener.onStateChanged(url, uri, receivedTotal, length, TransferState.TRANSFERRING);
                throttle(receivedTotal);
            }

        } finally {
            try {
                // Closing the buffered stream flushes its last bytes to the file before the input
                // is closed.
                fos.close();
                ss.close();
            }
            catch (IOException e) {
                // close errors are ignored
            }

            if (listener != null) listener.onStateChanged(url, uri, receivedTotal, length, TransferState.END);
        }

        return receivedTotal - offset;
    }

    /**
     * Subclasses extend this to release their own resources; the flag alone only stops throttle
     * loops.
     */
    public void cancel() {
        this.cancelled.set(true);
    }

    /**
     * The message holds the status code, and url is left for the thrower to fill in.
     */
    public class ResponseCodeException extends IOException {
        public URL url;
        public ResponseCodeException(int code) {
            super("response code: " + code);
        }
    }
}
