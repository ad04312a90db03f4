package com.lanlazo.paprika.transfer.http2;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * StreamTransfer 중에서 다중 커넥션을 사용하는 Transfer 에 대한 클래스
 */
public abstract class TransferTask extends StreamTransfer {
	/** 다운로드 받을 Segment 를 보관합니다. */
	public final List<Segment> segments = new ArrayList<>();

	public TransferTask(Context context) {
		super(context);
	}

	/**
	 * Implementations must transfer every queued segment, using threadNumber workers.
	 */
	public abstract void transferAll(int threadNumber) throws IOException;

	/**
	 * Segment 를 생성하고 Segment 리스트에 추가합니다.
	 */
	@Override
	public void openTransfer(Uri localSourceUri, long localSourceOffset, long localSourceSize, long localSourceModified, URL url) {
		// Only queues the segment; nothing is sent until runSegments. endOffset holds the source
		// size.
		segments.add(new Segment(true, url, localSourceUri, localSourceOffset, localSourceSize, localSourceModified));
	}


    /**
     * 멤버 변수로 가지고 있는 Segment 리스트를 다운로드 혹은 업로드한다.
     *
     * @param threadNumber 다운로드 혹은 업로드에 할당된 쓰레드 개수
     */
	public void runSegments(int threadNumber) throws IOException {
		// The queue is cleared even after a failure, so the next batch starts empty.
		try {
			transferAll(threadNumber);
		} finally {
			synchronized (segments) {
				segments.clear();
			}
		}
	}

	/** 다운로드 혹은 업로드 시 필요한 정보들을 가지고 있는 단위 */
	public class Segment {
		public boolean ranged;   //true 이면 openTransfer, false 이면 download 로 전송
		public URL url;          //전송할 주소
		public Uri uri;          //로컬 파일의 경로
		public long offset;      //파일에서 데이터를 읽을 시작 위치
		public long lastModified; //파일의 수정 시각
		public long endOffset;   //파일에서 데이터를 읽을 끝 위치

		public Segment(boolean ranged, URL url, Uri uri, long offset) {
			this.ranged = ranged;
			this.url = url;
			this.uri = uri;
			this.offset = offset;
		}

		public Segment(boolean ranged, URL url, Uri uri, long offset, long endOffset, long lastModified) {
			this.ranged = ranged;
			this.url = url;
			this.uri = uri;
			this.offset = offset;
			this.endOffset = endOffset;
			this.lastModified = lastModified;
		}
	}

}
