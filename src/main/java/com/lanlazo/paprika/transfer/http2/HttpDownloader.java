package com.lanlazo.paprika.transfer.http2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanlazo.paprika.transfer.util.FileHelper;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RouteException;

import okio.BufferedSink;

/**
 * Http 프로토콜을 통해 파일을 다운로드 받습니다.
 */
public class HttpDownloader extends StreamTransfer {
	/** 서버와의 Http(s) 통신을 위한 클라이언트 */
	public OkHttpClient client;
	/** 연결 시도를 취소하거나 할 때 사용됩니다 */
	public Call call;

    /**
     * 생성자
     * @param context Context
     */
	public HttpDownloader(Context context) {
        super(context);
        // A timeout of 0 means no connect timeout. Redirects are not followed, so download() can
        // report them to the caller.
        client = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.SECONDS)
                .followRedirects(false).build();
	}

	/**
	 * 연결 실패 시 n회 재시도하고 재시도 성공 시 {@link Response} 객체를 반환하거나 n회 재시도 오버시 {@link IOException} 를 발생시킵니다.
	 *
	 * @param requestBuilder 요청을 보내기 위한 객체를 빌드하는 객체. 재시도 시에 객체를 만들기 위해 필요합니다.
	 * @return 요청을 보내기 성공 시의 응답 객체.
	 * @throws IOException 재시도 오버시 발생.
	 */
	public final Response executeWithRetry(Request.Builder requestBuilder) throws IOException {
		// At most 19 attempts. Before each retry it checks whether 10 s have passed since the
		// first attempt; if so it stops with "Active wait timeout". The first four retries wait
		// 200 ms and later ones wait 1 s.
		final int DELAY = 200;
		final int timeout = 10000;
		long startTime = System.currentTimeMillis();
		Response response = null;
		int tryCount = 0;
		while (tryCount < 19) {
			// Cancelling before any response leaves response null and ends in "Active max retries
			// exceeded".
			if (cancelled.get()) break;

			tryCount++;

			try {
                // The request is rebuilt on every attempt, so an upload body's writeTo runs again
                // from its offset. A 404 from the previous attempt is closed first.
                if (response != null) response.close();
                call = client.newCall(requestBuilder.build());
                response = call.execute();

				// 404 응답이면 재시도하고, 마지막 응답은 그대로 남겨 둡니다.
				if (response.code() != HttpURLConnection.HTTP_NOT_FOUND) break;
			} catch (SocketException e) {
				// 재시도
			} catch (SocketTimeoutException e) {
				// 재시도
			} catch (RouteException e) {
				// 재시도
			} catch (OutOfMemoryError e) {
				// 재시도
			} catch (RuntimeException e) {
				e.printStackTrace();
				// Runtime failures are not retried; other IOExceptions are rethrown at once.
				throw new IOException(e.getMessage());
			} catch (IOException e) {
				throw e;
			}

			if (System.currentTimeMillis() - startTime < timeout) {
				try {
					if(tryCount < 5) Thread.sleep(DELAY);
					else Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt only cuts the sleep short and the loop continues.
					e.printStackTrace();
				}
			} else {
				throw new ConnectException("Active wait timeout");
			}
		}

		if (response == null) {
			throw new ConnectException("Active max retries exceeded");
		}

		return response;
	}

	/**
	 * Http 연결
	 *
	 * @param url                다운로드 받을 파일의 주소
	 * @param localTargetUri     다운로드 받은 파일이 저장될 디바이스 경로
	 * @param localTargetOffset  이어받기를 시작할 위치
	 */
	public void download(URL url, Uri localTargetUri, long localTargetOffset) throws IOException {
		long offset = 0;

		Request.Builder builder = new Request.Builder();
		builder.url(url);
		builder.header("User-Agent", "paprika/1.0 (Build/7.4.2)");
		// Without compression, contentLength matches the bytes written to the file.
		builder.header("Accept-Encoding", "identity"); // no gzip
		if (localTargetOffset > 0) {
			builder.header("Range", "bytes=" + localTargetOffset + "-");
		}

		Response response = executeWithRetry(builder);

		// A redirect with a Location header is thrown with redirectUrl set, so the caller can
		// retry against the new address.
		if (response.isRedirect()) {
			String location = response.header("Location");
			if (location != null) {
				response.close();
				ResponseCodeException exception = new ResponseCodeException(response.code());
				exception.url = new URL(location);
				throw exception;
			}
		}

		if (!response.isSuccessful()) {
			response.close();
			throw new ResponseCodeException(response.code());
		}

		// The offset comes from the server's Content-Range, not the requested one. If the server
		// ignores Range, offset stays 0 and the file is written from the start.
		String contentRangeString = response.header("Content-Range");
		if (contentRangeString != null) {
			Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d*).*").matcher(contentRangeString);

			if (matcher.find()) {
				try {
					offset = Long.parseLong(matcher.group(1));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		ResponseBody body = response.body();

		long contentLength = body.contentLength();
		// For example, a request with Range bytes=1000- and a reply of "bytes 1000-4999/5000" with
		// length 4000 expects 5000 in total, so exactly 4000 bytes must arrive. An unknown length
		// (-1) skips this check.
		long waitingTransferSize = contentLength > 0 ? offset + contentLength : -1;

		try {
			long fileTransferSize = receiveStream(url, body.byteStream(), localTargetUri, offset, contentLength);

			if (waitingTransferSize != -1 && waitingTransferSize != offset + fileTransferSize) {
				throw new IOException("Wrong transfer size.");
			}
		} finally {
			body.close();
		}

		String lastModifiedString = response.header("Last-Modified");
		if (lastModifiedString != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
			long lastModified = 0;
			try {
				Date date = dateFormat.parse(lastModifiedString);
				// A date that fails to parse leaves 0, and the file time is then not changed.
				lastModified = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (localTargetUri != null && lastModified > 0) {
				File localTargetFile = FileHelper.getFile(context, localTargetUri);
				if (localTargetFile == null || !localTargetFile.setLastModified(lastModified)) {
					Log.e(HttpDownloader.class.getName(), "set modified time error: " + localTargetUri.getPath());
				}
			}
		}
	}

    /**
     * 네트워크 연결을 취소합니다.
     */
    @Override
    public void cancel() {
    	super.cancel();

		// The field is read once, so a call swapped in by another thread between the check and
		// cancel() cannot cause a null dereference.
		Call currentCall = call;
    	if (currentCall != null) currentCall.cancel();
    }

    /**
     * 디바이스 내의 파일을 HTTP PUT 요청으로 서버에 업로드한다.
     *
     * @param localSourceUri     디바이스 내에 존재하는 파일의 경로
     * @param localSourceOffset  업로드를 시작할 위치
     * @param localSourceSize    업로드를 끝낼 위치
     * @param localSourceModified 파일의 수정 시각
     * @param url                서버의 주소
     * @throws IOException 요청이 실패하거나 응답이 성공이 아닐 때 발생.
     */
    @Override
	public void openTransfer(final Uri localSourceUri, final long localSourceOffset, final long localSourceSize, long localSourceModified, final URL url) throws IOException {

		Request.Builder builder = new Request.Builder();
		builder.url(url);
		builder.header("User-Agent", "paprika/1.0 (Build/7.4.2)");
		if (localSourceModified > 0) {
			builder.header("Last-Modified", formatHttpDate(localSourceModified));
		}

		// Content-Range is sent only for resumed uploads, as "bytes offset-size/size".
		if (localSourceOffset > 0){
			try {
				builder.header("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", localSourceOffset,
						localSourceSize,
						localSourceSize));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		final MediaType mediaType = MediaType.parse("application/octet-stream");

		RequestBody requestBody = new RequestBody() {
			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public long contentLength() {
				// For example, offset 1000 and size 5000 gives a body of 4000 bytes.
				return localSourceSize - localSourceOffset;
			}

			@Override
			public void writeTo(BufferedSink bs) throws IOException {
				sendStream(localSourceUri, localSourceOffset, localSourceSize, url, bs.outputStream());
			}
		};
		builder.put(requestBody);

		Response response = null;
		try {
			response = executeWithRetry(builder);

			if (!response.isSuccessful()) {
				throw new ResponseCodeException(response.code());
			}
		} finally {
			// The body is closed even when the status check throws.
			if (response != null) {
				response.body().close();
			}
		}
	}
}
