/*
 * Serves file segments over HTTP to a remote peer that pulls them with GET or pushes them with
 * PUT. transferAll keys each segment by its URL path plus "?query" in pendingSessions, opens the
 * shared ServerSocket or joins one already open, and polls until every segment URL is recorded in
 * servedUrls, activity stops, or the session is cancelled. Accepted connections get their own
 * thread, and handleSocket runs exactly one HTTP request through a FileRequestHandler. The handler
 * finds the session by request target and matches an unserved segment. It then streams that
 * segment from a Range start, or receives it at a Content-Range start and applies any
 * Last-Modified time. The static server fields are shared by all sessions under the class lock,
 * while activeSockets, servedUrls and lastActivity belong to one session and are polled by
 * transferAll and awaitActivity.
 */
package com.lanlazo.paprika.transfer.http2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import com.lanlazo.paprika.transfer.util.FileHelper;

public class HttpFileServer extends TransferTask {
    /**
     * Cached port number; 0 means no candidate has been found free yet.
     */
    public static int port = 0;
    /**
     * Tests each candidate port in order by binding it and closing it at once, and caches the
     * first that binds. If every candidate is busy, it returns 0 and probes again on the next
     * call.
     */
    public static int findFreePort() {
        if (port == 0) {
            int[] defaultPorts = { 8080, 8000, 8888, 8668, 3882 };
            for (int p : defaultPorts) {
                try {
                    (new ServerSocket(p)).close();
                    port = p;
                    break;
                } catch (IOException e) {
                    // port is busy, try the next one
                }
            }
        }
        return port;
    }

    /**
     * Shared by every session; acceptConnections keeps looping only while this is non-null, and
     * releaseServer sets it to null.
     */
    public static ServerSocket serverSocket = null;
    public static Thread serverThread;
    /**
     * Number of sessions using serverSocket, changed only while holding the HttpFileServer class
     * lock.
     */
    public static int refCount = 0;
    public static List<Thread> threads = new ArrayList<Thread>();
    /**
     * Sockets now serving this session; cancel closes them and awaitActivity treats any entry as
     * activity.
     */
    public List<Socket> activeSockets = Collections.synchronizedList(new ArrayList<Socket>());
    /**
     * Segment URLs finished for this session; transferAll ends once the count equals
     * segments.size().
     */
    public List<URL> servedUrls = Collections.synchronizedList(new ArrayList<URL>());
    public long lastActivity;
    /**
     * Maps a request target such as "/a/b?x=1" to the session that registered it.
     */
    public static ConcurrentHashMap<String, HttpFileServer> pendingSessions = new ConcurrentHashMap<String, HttpFileServer>();

    /**
     * One instance per connection; it stores the matched session so handleSocket can later remove
     * the socket from that session.
     */
    public static class FileRequestHandler implements HttpRequestHandler {
        public Socket socket;
        public HttpFileServer session;

        public FileRequestHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void handle(HttpRequest request, HttpResponse response,
                           HttpContext context) throws IOException {
            // Locale.ENGLISH keeps the upper-casing independent of the device locale, so "get"
            // always compares as "GET".
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("PUT")) {
                throw new IOException(method + " method not supported");
            }

            final String target = request.getRequestLine().getUri();
            session = pendingSessions.get(target);
            if (session == null) {
                Log.e(FileRequestHandler.class.getName(), "Not Found (No http): " + target);
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }
            // Removing the key means a second request for the same target gets 404 unless
            // transferAll registers it again.
            pendingSessions.remove(target);

            Segment s = null;
            // Rebuilds each segment's key the same way transferAll does and skips URLs already
            // served, so duplicate targets pick the next unserved segment.
            synchronized(session.segments) {
                for (Segment t : session.segments) {
                    String path = t.url.getPath();
                    if (t.url.getQuery() != null) {
                        path += "?";
                        path += t.url.getQuery();
                    }
                    if (path.equals(target)) {
                        if (session.servedUrls.indexOf(t.url) == -1) {
                            s = t;
                            break;
                        }
                    }
                }
            }

            if (s == null) {
                Log.e(FileRequestHandler.class.getName(), "Not Found: " + target);
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }

            // Registering the socket lets cancel close it and keeps awaitActivity from timing out
            // during a long transfer.
            session.activeSockets.add(socket);
            session.lastActivity = System.currentTimeMillis();

            if (method.equals("GET")) {
                final Uri uri = s.uri;
                final long totalSize = s.endOffset;
                final long lastModified = s.lastModified;
                final URL url = s.url;
                long offset = 0;
                Header rangeHeader = request.getLastHeader("Range");
                if (rangeHeader != null) {

                    // Only the start of the range is used: "bytes=1000-2000" gives offset 1000 and
                    // the end is ignored, and a suffix form like "bytes=-500" does not match, so
                    // offset stays 0.
                    Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(rangeHeader.getValue());
                    if (matcher.find()) {
                        offset = Long.parseLong(matcher.group(1));
                    }
                }

                RangeContentProducer producer = new RangeContentProducer(this, uri, offset, totalSize, url);
                HttpEntity entity = new RangeEntity(this, producer, totalSize, offset);
                response.setEntity(entity);

                // A non-zero start answers 206 with a Content-Range built from offset and
                // totalSize; a zero start answers 200.
                if (offset > 0) {
                    response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                    response.setHeader("Content-Range", String.format("bytes %d-%d/%d", offset, totalSize, totalSize));
                } else {
                    response.setStatusCode(HttpStatus.SC_OK);
                }

                response.setHeader("Last-Modified", session.formatHttpDate(lastModified));

            } else if (method.equals("PUT")) {
                URL url = s.url;
                Uri uri = s.uri;
                // A PUT without an enclosed entity leaves the session's counters untouched apart
                // from activeSockets and lastActivity.
                if (request instanceof HttpEntityEnclosingRequest) {
                    long offset = 0;
                    Header rangeHeader = request.getLastHeader("Content-Range");
                    if (rangeHeader != null) {
                        // For "bytes 200-999/1000" the offset is 200, and receiveStream seeks
                        // there, keeping the earlier bytes.
                        Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d*).*").matcher(rangeHeader.getValue());
                        if (matcher.find()) {
                            offset = Long.parseLong(matcher.group(1));
                        }
                    }

                    HttpEntity incoming = ((HttpEntityEnclosingRequest) request)
                            .getEntity();
                    InputStream content = incoming.getContent();
                    try {
                        // -1 marks the length as unknown; it is only passed on to the progress
                        // listener.
                        session.receiveStream(url, content, uri, offset, -1);
                    } catch (IOException e) {
                        // A failed upload cancels the whole session and closes its sockets, and
                        // the finally still counts the URL so transferAll's completion count can
                        // be reached.
                        session.cancel();
                    } finally {
                        session.servedUrls.add(url);
                    }

                    long lastModifiedDate = 0;
                    Header lastModifiedHeader = request.getFirstHeader("Last-Modified");
                    if (lastModifiedHeader != null) {
                        // A value that fails to parse leaves the date at 0, so the file time is
                        // left unchanged.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                        try {
                            lastModifiedDate = dateFormat.parse(lastModifiedHeader.getValue()).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    if (uri != null && lastModifiedDate > 0) {
                        File file = FileHelper.getFile(session.context, uri);
                        if (file != null) {
                            if (file.setLastModified(lastModifiedDate) == false) {
                                Log.e(FileRequestHandler.class.getName(), "set modified time error: " + uri.toString());
                            }
                        } else {
                            Log.e(FileRequestHandler.class.getName(), "set modified time error: " + uri.toString());
                        }
                    }
                }
            }
        }
    }

    public HttpFileServer(Context context) {
        super(context);
    }

    /**
     * Builds a fresh HttpService for each socket and handles one request on it, then closes the
     * socket. The finally removes the socket from the matched session even when handling throws.
     */
    public static void handleSocket(Socket socket) throws IOException {
        BasicHttpProcessor httpproc = new BasicHttpProcessor();

        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());

        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry(); 
        FileRequestHandler fileHandler = new FileRequestHandler(socket); 
        registry.register("*", fileHandler);
        HttpService httpService = new HttpService(
                httpproc,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());
        httpService.setHandlerResolver(registry);

        HttpParams params = new BasicHttpParams();
        // 10 s read timeout, 8 KiB socket buffer, no stale check, and Nagle's algorithm left on.
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, false);

        try {
            DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
            conn.bind(socket, params);
            HttpContext c = new BasicHttpContext(null);
            try {
                httpService.handleRequest(conn, c);
            } catch (HttpException e) {
                // HttpException is wrapped so callers deal with one exception type.
                throw new IOException(e.getMessage());
            }
            socket.close();
        } finally {
            if (fileHandler.session != null) {
                fileHandler.session.activeSockets.remove(socket);
            }
        }
    }

    /**
     * Reads the shared field into a local on each pass. Accept timeouts (10 s, set in transferAll)
     * just loop back and recheck it, and closing the server makes accept throw SocketException,
     * which ends the loop.
     */
    public static void acceptConnections() throws IOException {
        ServerSocket server;
        while ((server = serverSocket) != null) {
            try {
                Socket socket = server.accept();
                // Each accepted connection gets its own 10 s read timeout and a thread that is
                // kept in threads.
                socket.setSoTimeout(10000);
                Thread t = new Thread(new SocketHandlerTask(socket));
                threads.add(t);
                t.start();
            } catch (InterruptedIOException e) {
                // accept timed out; check whether the server is still open
            } catch (SocketException e) {
                break;
            }
        }
    }

    @Override
    public void transferAll(int retry) throws IOException {
        servedUrls.clear();
        for (Segment s : segments) {
            String path = s.url.getPath();
            if (s.url.getQuery() != null) {
                path += "?";
                path += s.url.getQuery();
            }
            pendingSessions.put(path, this);
        }

        // the shared server is only counted as in use when it could be opened
        boolean serverReady = true;
        // The class lock is the same one releaseServer's static synchronized method takes, so
        // opening and closing the shared server never interleave.
        synchronized (HttpFileServer.class) {
            if (serverSocket == null) {
                int port = findFreePort();
                try {
                    // If findFreePort returned 0, ServerSocket binds an ephemeral port chosen by
                    // the system.
                    serverSocket = new ServerSocket(port);
                    serverSocket.setReuseAddress(true);
                    serverSocket.setSoTimeout(10000);
                } catch (IOException e) {
                    e.printStackTrace();
                    serverReady = false;
                }
                if (serverReady) {
                    serverThread = new Thread(new AcceptTask());
                    serverThread.start();
                }
            }
            // A server that was already open also counts as ready, so every session that joins it
            // adds one reference.
            if (serverReady) {
                refCount++;
            }
        }

        try {
            for (int i = 0; i < 36000; i++) {
                // With no open connection, awaitActivity decides whether the peer is still
                // expected.
                if (activeSockets.size() == 0 && !awaitActivity()) {
                    throw new IOException("Passive wait timeout");
                }

                if (servedUrls.size() == segments.size()) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A session cancelled meanwhile, for example by a failed PUT, is reported as an error
            // even if every URL was marked served.
            if (cancelled.get()) {
                throw new IOException("Closed session");
            }
        } finally {
            cancel();
            if (serverReady) {
                releaseServer();
            }
        }
    }

    /**
     * Only the last release closes the server, which makes the accept loop exit, and then waits
     * for the accept thread to finish.
     */
    public static synchronized void releaseServer() {
        refCount--;
        if (refCount == 0) {
            ServerSocket server = serverSocket;
            if (server != null) {
                try {
                    server.close();
                    serverSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The wait in seconds grows with segment count: for 1000 segments it is 1000/200+15 = 20, so
     * up to 20 one-second checks. Each check accepts an open socket or activity within the last
     * 20000 ms. A lastActivity of 0 never counts as recent, and cancellation ends the wait with
     * false.
     */
    public final boolean awaitActivity() {
        int timeout = segments.size() / 200 + 15;
        for (int i = 0; i < timeout && !cancelled.get(); i++) {
            if (servedUrls.size() == segments.size()) {
                return true;
            }

            if (activeSockets.size() > 0 || System.currentTimeMillis() - lastActivity < timeout * 1000) {
                return true;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (activeSockets) {
            for (Socket socket : activeSockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
