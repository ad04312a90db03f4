package com.lanlazo.paprika.transfer.http2;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 다중 파일을 다중 스레드로 다운로드 받습니다.
 */
public class ParallelDownloader extends TransferTask {
	/** HttpDownloader 객체를 보관합니다. */
	public final List<HttpDownloader> activeSessions = Collections.synchronizedList(new ArrayList<HttpDownloader>());

	/**
	 * 생성자
	 * @param context Context
	 */
	public ParallelDownloader(Context context) {
		super(context);
	}

	/**
	 * 네트워크 연결을 취소합니다.
	 */
	@Override
	public void cancel() {
		super.cancel();
		// Iterating a synchronizedList needs its own lock.
		synchronized (activeSessions) {
			for (HttpDownloader s: activeSessions) {
				s.cancel();
			}
		}
	}

    /**
     * ParallelDownloader 에 설정된 Segment 에 대해 다운로드를 수행한다.
     *
     * @param threadNumber - 다운로드에 사용될 Thread의 개수
     */
	@Override
	public void transferAll(int threadNumber) throws IOException {
		// Always at least one worker thread.
		ExecutorService executor = Executors.newFixedThreadPool(Math.max(threadNumber, 1));
		final List<IOException> err = Collections.synchronizedList(new ArrayList<IOException>());

		for (final Segment segment : segments) {
			if (cancelled.get()) break;

			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (cancelled.get()) return;

					try {
						runSegment(ParallelDownloader.this, segment);
					} catch (IOException e) {
						// Any failing segment cancels all running sessions. Only the first
						// recorded error is thrown.
						cancel();
						err.add(e);
					} catch (RuntimeException e) {
						e.printStackTrace();
						cancel();
						// Runtime failures become an IOException with no message.
						err.add(new IOException());
					}
				}
			});
		}
		executor.shutdown();

		// 1800 waits of 10 s each add up to 18000 s, which is 5 hours. An interrupt stops waiting
		// early; either way, segments still running are cancelled and the transfer fails.
		final int maxRepeat = 1800; // 5 hour
		int repeat = 0;

		while(repeat < maxRepeat) {
			try {
				if (executor.awaitTermination(10, TimeUnit.SECONDS)) break;
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
			repeat++;
		}
		if (!executor.isTerminated()) {
			cancel();
			throw new InterruptedIOException("Transfer not finished");
		}

		if (err.size() > 0) throw err.get(0);
	}

    /**
     * HttpDownloader 객체를 생성하고 HttpDownloader 를 실행시킨다.
     *
     * @param downloader 설정을 넘겨줄 ParallelDownloader
     * @param segment    전송할 Segment
     */
	public static void runSegment(ParallelDownloader downloader, TransferTask.Segment segment) throws IOException {
		// Each segment gets its own session, which copies the listener and speed limit current at
		// creation.
		HttpDownloader session = new HttpDownloader(downloader.context);
		session.listener = downloader.listener;
		session.speedLimit = downloader.speedLimit;
		// While registered, the session is reached by cancel() and setSpeedLimit(). It is always
		// removed afterwards, even when it fails.
		downloader.activeSessions.add(session);
		try {
			if (segment.ranged) {
				// The arguments line up with openTransfer's size and modified-time parameters as
				// stored by TransferTask.
				session.openTransfer(segment.uri, segment.offset, segment.endOffset, segment.lastModified, segment.url);
			} else {
				session.download(segment.url, segment.uri, segment.offset);
			}
		} finally {
			downloader.activeSessions.remove(session);
		}
	}

    /**
     * 다운로드 속도를 제한합니다.
     *
     * @param speedLimit 제한할 속도
     */
	@Override
	public void setSpeedLimit(long speedLimit) {
		this.speedLimit = speedLimit;

		synchronized (activeSessions) {
			for (HttpDownloader session: activeSessions) {
				// Sessions that are already running get the new limit here; later sessions copy it
				// in runSegment.
				session.speedLimit = speedLimit;
			}
		}
	}
}
