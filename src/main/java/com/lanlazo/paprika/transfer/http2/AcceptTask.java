/*
 * Runnable that runs HttpFileServer.acceptConnections and prints any IOException instead of
 * rethrowing it.
 */
package com.lanlazo.paprika.transfer.http2;

import java.io.IOException;

public final class AcceptTask implements Runnable {
	@Override
	public void run() {
        try {
            HttpFileServer.acceptConnections();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
