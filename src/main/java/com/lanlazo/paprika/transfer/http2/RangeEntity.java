package com.lanlazo.paprika.transfer.http2;

import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

/**
 * An entity whose bytes come from the given producer: the file's bytes from offset to totalSize.
 */
public class RangeEntity extends EntityTemplate {

	public RangeEntity(final HttpFileServer.FileRequestHandler handler, final ContentProducer contentProducer, final long totalSize, final long offset) {
        super(contentProducer);

        this.totalSize = totalSize;
        this.offset = offset;
    }

	@Override
	public long getContentLength() {
        return totalSize - offset;
    }

	public final long totalSize;
	public final long offset;
}
