/*
 * Serves one accepted socket through HttpFileServer.handleSocket; an IOException is printed, not
 * rethrown.
 */
package com.lanlazo.paprika.transfer.http2;

import java.io.IOException;
import java.net.Socket;

public final class SocketHandlerTask implements Runnable {

    public final Socket socket;

	public SocketHandlerTask(final Socket socket) {
        this.socket = socket;
	}

	@Override
	public void run() {
        try {
            HttpFileServer.handleSocket(socket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
