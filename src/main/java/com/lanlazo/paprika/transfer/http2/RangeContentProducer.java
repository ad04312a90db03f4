/*
 * Writes the bytes of a local file from start to end into an outgoing HTTP entity by handing the
 * output stream to the handler's session.
 */
package com.lanlazo.paprika.transfer.http2;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.entity.ContentProducer;

/**
* URI 에 해당하는 파일 스트림을 특정 오프셋부터 엔드 오프셋 까지 OutputStream 으로 쓴다.
*/
public class RangeContentProducer implements ContentProducer {
    public final HttpFileServer.FileRequestHandler handler;
    public final Uri uri;
    public final long start;
    public final long end;
    public final URL url;

    public RangeContentProducer(final HttpFileServer.FileRequestHandler handler, final Uri uri, final long start, final long end, final URL url) {
        this.handler = handler;
        this.uri = uri;
        this.start = start;
        this.end = end;
        this.url = url;
    }

    @Override
    public void writeTo(final OutputStream out) {
        try {
            handler.session.sendStream(uri, start, end, url, out);
        } catch (IOException e) {
            // writeTo declares no IOException, so a failed send cancels the session instead of
            // propagating.
            handler.session.cancel();
        } finally {
            // Runs in finally, so the URL is recorded as served even when sending failed.
            handler.session.servedUrls.add(url);
        }
    }
}
