/*
 * Base for background jobs that do their work on one worker thread and report progress on the main
 * thread. start() builds a NotifyHandler on the main looper, makes sure an ApiClient session
 * carries the shared static apiKey and the start time, and launches a thread that runs this
 * object's run(). await() joins that thread and clears it so start() can run again. progress()
 * records the current state and posts (task, state, value) triples to the handler for the
 * listener; error states are also posted as analytics events. cancel() sets a flag that
 * waitSeconds and retry poll, and cancels the session.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanlazo.paprika.transfer.net.ApiClient;
import com.lanlazo.paprika.transfer.net.NetworkUtils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTask implements Runnable {

    public static class Value {
    }

    /**
     * Outcome codes passed as the task argument of progress(); the detailed reason travels
     * separately as the state argument, using DetailedState codes, e.g. progress(State.ERROR,
     * DetailedState.ERROR_WRONG_API_KEY).
     */
    public static class State {
        public static final int UNKNOWN             = 0;
        public final static int FINISHED            = 1;
        public final static int ERROR               = 2;
    }

    /**
     * UNKNOWN is shared with State, so both tables agree on zero. Subclasses extend this class
     * with their own codes and override stateToString to name them.
     */
    public static class DetailedState {
        public static final int UNKNOWN                 = State.UNKNOWN;
        public static final int FINISHED_SUCCESS        = 257;
        public static final int FINISHED_CANCEL         = 258;
        public static final int FINISHED_ERROR          = 259;
        public static final int ERROR_WRONG_API_KEY     = 513;
        public static final int ERROR_SERVER_WRONG_PROTOCOL = 514;
        public static final int ERROR_SERVER_NETWORK = 515;
    }

    public static class OptionKeys {
        public static final int API_SERVER = 1;
    }

    public interface IOption {
        String getApiServer();
    }

    public interface OnAnalyticsCallback {
        void onEvent(String category, Bundle extras);
    }

    public interface OnTaskListener {
        void onNotify(int task, int state, Object value);
    }

    /**
     * Runs on the looper it is given (start() passes the main looper), so the callbacks execute
     * there rather than on the worker. Message 1 carries Object[]{task, state, value} for the
     * listener and message 2 carries Object[]{category, Bundle} for analytics. A shorter array or
     * a null receiver drops the message silently.
     */
    public static class NotifyHandler extends Handler {
        public OnTaskListener listener;
        public OnAnalyticsCallback analytics;
        public NotifyHandler(Looper looper, OnTaskListener listener, OnAnalyticsCallback analytics) {
            super(looper);
            this.listener = listener;
            this.analytics = analytics;
        }
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    if (listener != null) {
                        Object[] obj = (Object[])message.obj;
                        if (obj.length >= 3) {
                            // Unboxes the Integer values that were boxed when progress() built the
                            // array.
                            int task  = (int)obj[0];
                            int state = (int)obj[1];
                            Object value = obj[2];
                            listener.onNotify(task, state, value);
                        }
                    }
                    break;
                case 2:
                    if (analytics != null) {
                        Object[] obj = (Object[])message.obj;
                        if (obj.length >= 2) {
                            String category = (String)obj[0];
                            Bundle extras    = (Bundle)obj[1];
                            analytics.onEvent(category, extras);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * An inner, non-static class, so it is created with an enclosing task instance, as the
     * subclass performTask methods do. errorCode holds a DetailedState code, and retry() rethrows
     * these exceptions without retrying.
     */
    public class TaskException extends Exception {
        public int errorCode;
        public TaskException(int errorCode) {
            this.errorCode = errorCode;
        }
        public TaskException(int errorCode, String detailMessage) {
            super(detailMessage);
            this.errorCode = errorCode;
        }
    }

    /**
     * Static, so one key is shared by every task; start() launches no worker while it is null.
     */
    public static String apiKey;
    public static OnAnalyticsCallback analyticsCallback;
    public Context context;
    public Handler handler;

    public OnTaskListener taskListener;
    public Thread workerThread;
    public long startTime;

    public int state;
    /**
     * Set by each ERROR progress call and not cleared by later calls, so it survives the closing
     * FINISHED notification.
     */
    public int lastErrorState = DetailedState.UNKNOWN;
    public Object stateValue;

    public URL apiUrl;
    public ApiClient session;
    /**
     * Read by the worker and written by cancel() from other threads; start() resets it before
     * launching.
     */
    public AtomicBoolean isCancelled = new AtomicBoolean();

    public DomainToIpConverter domainConverter;

    public BaseTask(Context context) {
        this.context = context;
        // Default endpoint; setOption or setOptionValues can replace it before start().
        setApiUrl("https://api.filetransfer.example/api/v1/");
    }

    public static void setApiKey(String apiKey) {
        BaseTask.apiKey = apiKey;
    }

    public static void setOnAnalyticsCallback(OnAnalyticsCallback callback) {
        BaseTask.analyticsCallback = callback;
    }

    public abstract String getAnalyticsCategory();

    public void reportError(int state) {
        // Builds the event name from the subclass category, so "task_delete_key" gives
        // "s_task_delete_key_error", with the detailed state stored under "value".
        String analyticsId = String.format("s_%s_error", getAnalyticsCategory());
        Bundle extras   = new Bundle();
        extras.putLong("value", state);
        handler.obtainMessage(2, new Object[] { analyticsId, extras }).sendToTarget();
    }

    // 현재 State 업데이트 및 타스크 리스너에 연결.
    public void progress(int task, int state, Object value) {
        // Either way both fields end up holding the new arguments; the reference check only skips
        // a redundant write.
        if (state != this.state || value != stateValue) {
            this.state = state;
            this.stateValue = value;
        }
        if (task == State.ERROR) {
            lastErrorState = state;
        }
        // Posted, not called directly, so the listener runs later on the handler's looper. Calling
        // this before start() has created the handler throws a NullPointerException.
        handler.obtainMessage(1, new Object[]{task, state, value}).sendToTarget();
        // Runs on the calling thread at once, so an error is reported before the listener receives
        // its message.
        onStateChanged(task, state);
    }

    public void onStateChanged(int task, int state) {
        if (task == State.ERROR) {
            reportError(state);
        }
    }

    public void progress(int task, int state) {
        progress(task, state, null);
    }

    public String stateToString(int state) {
        switch (state) {
            case DetailedState.UNKNOWN:                             return "UNKNOWN";
            case State.FINISHED:                                    return "FINISHED";
            case State.ERROR:                                       return "ERROR";
            case DetailedState.FINISHED_SUCCESS:                    return "FINISHED_SUCCESS";
            case DetailedState.FINISHED_CANCEL:                     return "FINISHED_CANCEL";
            case DetailedState.FINISHED_ERROR:                      return "FINISHED_ERROR";
            case DetailedState.ERROR_WRONG_API_KEY:                 return "ERROR_WRONG_API_KEY";
            case DetailedState.ERROR_SERVER_WRONG_PROTOCOL:         return "ERROR_SERVER_WRONG_PROTOCOL";
            case DetailedState.ERROR_SERVER_NETWORK:         return "ERROR_SERVER_NETWORK";
        }
        // Codes not in this table yield null, so subclasses match their own codes first and then
        // fall back here.
        return null;
    }

    /**
     * Rewrites the URL only when a converter is set and the host is not already an IP address. If
     * the system resolver finds the host, the original URL is returned unchanged. Only when lookup
     * fails is the host passed to the converter and put into the authority, keeping the scheme,
     * path and query. A converter or parse exception leaves the URL as it was.
     */
    public URL resolveUrl(URL url) {
        if (domainConverter != null && url != null && !NetworkUtils.isIpDomain(url)) {
            URL resolvedUrl = null;
            String host;
            try {
                host = InetAddress.getByName(url.getHost()).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                host = null;
            }
            if (null == host) {
                host = url.getHost();
                if (host != null) {
                    try {
                        host = domainConverter.convert(host);
                        Uri uri = Uri.parse(url.toString()).buildUpon().scheme(url.getProtocol()).authority(host).build();
                        resolvedUrl = new URL(uri.toString());
                    } catch (Exception e) {
                        // no operation
                    }
                }
                if (resolvedUrl != null) {
                    url = resolvedUrl;
                }
            }
        }
        return url;
    }

    /**
     * Returns the input string when it is null or unparseable, or when resolveUrl(URL) hands back
     * the same object, which it does whenever nothing was rewritten.
     */
    public String resolveUrl(String url) {
        if (url != null) {
            try {
                URL parsed = new URL(url);
                URL resolved = resolveUrl(parsed);
                if (resolved != parsed) {
                    url = resolved.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    // Task Session 설정
    public void setSession(ApiClient session) {
        // Copies apiKey and startTime as they are at call time. start() sets startTime before
        // creating its default session, so that session sees the launch time.
        this.session = session;
        session.apiKey = apiKey;
        session.startTime = startTime;
    }

    public void setAuthTokenValue(AuthTokenValue authTokenValue) {

    }

    public AuthTokenValue getAuthTokenValue() {

        return null;
    }

    public void setOnTaskListener(OnTaskListener listener) {
        taskListener = listener;
    }

    public void setDomainToIpConverter(DomainToIpConverter domainConverter) {
        this.domainConverter = domainConverter;
    }

    public Object getValue(int key) {
        return null;
    }

    public int getLastErrorDetailedState() {
        return lastErrorState;
    }

    public boolean requiresAuth() {
        return false;
    }

    /**
     * A malformed address is only logged, and the previous apiUrl stays.
     */
    public void setApiUrl(String apiUrl) {
        try {
            this.apiUrl = new URL(apiUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void setOptionValues(IOption option) {
        if (option.getApiServer() != null) {
            setApiUrl(option.getApiServer());
        }
    }

    // 옵션 설정 (API 서버 주소)
    public void setOption(int key, Object value) {
        switch (key) {
            case OptionKeys.API_SERVER:
                setApiUrl((String) value);
                break;
        }
    }

    public void waitSeconds(int seconds) {
        // Sleeps one second at a time and checks the cancel flag before each step, so cancel()
        // ends the wait within about a second. An interrupt is logged and the loop goes on; zero
        // or negative seconds return at once.
        for (int i = 0; i < seconds && !isCancelled.get(); i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Thread 생성 및 동작 시작
     */
    public void start() {
        // If a worker from an earlier start() has not been cleared by await(), this only reports
        // FINISHED_ERROR and launches nothing. Without an apiKey it reports ERROR_WRONG_API_KEY,
        // then FINISHED_ERROR, and creates no thread. The handler is built first in that branch
        // because both progress calls need it.
        Looper looper = Looper.getMainLooper();
        if (workerThread != null) {
            progress(State.FINISHED, DetailedState.FINISHED_ERROR);
        } else {
            handler = new NotifyHandler(looper, taskListener, analyticsCallback);
            isCancelled.set(false);
            if (apiKey != null) {
                startTime = System.currentTimeMillis();
                if (this.session == null) {
                    setSession(new ApiClient());
                }
                workerThread = new Thread(this);
                workerThread.start();
            } else {
                progress(State.ERROR, DetailedState.ERROR_WRONG_API_KEY);
                progress(State.FINISHED, DetailedState.FINISHED_ERROR);
            }
        }
    }

    /**
     * Thread 종료 대기
     */
    public void await() {
        // Clearing workerThread after the join is what lets a later start() launch again.
        if (workerThread == null) return;
        try {
            workerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        workerThread = null;
    }

    // Runs the callable until it succeeds, retrying after a delay; task errors are not retried.
    public final void retry(int retries, int delay, Callable<Void> callable) throws Exception {
        // Attempts are counted from 1, so retries is the total number of calls. With retries 3 and
        // delay 2, failures on attempts 1 and 2 each wait two seconds, and a failure on attempt 3
        // is rethrown. If cancellation is seen first, the loop ends and the method returns
        // normally, possibly without calling callable at all.
        for (int i = 1; !isCancelled.get(); i++) {
            try {
                callable.call();
                break;
            } catch (TaskException e) {
                // Propagates on its first occurrence, with no wait and no further attempt.
                throw sneakyThrow(e);
            } catch (Exception e) {
                if (i < retries && !isCancelled.get()) {
                    waitSeconds(delay);
                }  else {
                    // Rethrows the original exception itself, not a wrapper.
                    throw sneakyThrow(e);
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) throwable;
    }

    /**
     * 작업 취소
     */
    public void cancel() {
        // The flag is set before anything else, so the polling loops stop even without a session.
        // session.cancel() runs on a separate thread, so the caller does not wait for it.
        isCancelled.set(true);
        if (session != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    session.cancel();
                }
            }).start();
        }
    }
}
