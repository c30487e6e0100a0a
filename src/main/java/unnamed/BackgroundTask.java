package unnamed;

/**
 * Work for a TaskExecutor: onPreExecute runs on the UI thread, call on a worker thread, then
 * onPostExecute on the UI thread with call's result, unless the task was cancelled meanwhile.
 */
public abstract class BackgroundTask<T> {
    private volatile boolean cancelled;

    public abstract T call() throws Exception;

    public void onPreExecute() {
    }

    public void onPostExecute(T result) {
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
