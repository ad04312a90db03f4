package com.lanlazo.paprika.transfer.http2;

import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

/**
 * An entity whose bytes come from the given producer. It keeps the start and end offsets of the
 * range.
 */
public class RangeEntity extends EntityTemplate {

	public RangeEntity(final HttpFileServer.FileRequestHandler handler, final ContentProducer contentProducer, final long start, final long end) {
        super(contentProducer);

        this.start = start;
        this.end = end;
    }

	@Override
	public long getContentLength() {
        return start - end;
    }

	public final long start;
	public final long end;
}
