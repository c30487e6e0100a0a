/*
 * Pairs a single-thread executor with a main-looper Handler. onPreExecute runs on the caller's
 * thread, call runs on the worker and onPostExecute runs on the UI thread, with tasks queued in
 * submission order. Cancellation is checked before call and again before delivery, so a task
 * cancelled in between gets no onPostExecute.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs BackgroundTasks one after another on a worker thread and delivers their results on the UI
 * thread. A task whose call throws delivers null.
 */
public final class TaskExecutor {
    private static final String TAG = TaskExecutor.class.getSimpleName();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void execute(BackgroundTask<?> task) {
        run(task);
    }

    private <T> void run(final BackgroundTask<T> task) {
        task.onPreExecute();
        executor.execute(() -> {
            T result = null;
            if (!task.isCancelled()) {
                try {
                    result = task.call();
                } catch (Exception e) {
                    Log.e(TAG, "Background task failed", e);
                }
            }
            // The posted lambda needs an effectively final copy of the result, which stays null
            // when call threw or was skipped.
            final T delivered = result;
            mainHandler.post(() -> {
                if (!task.isCancelled()) {
                    task.onPostExecute(delivered);
                }
            });
        });
    }

    public void shutdown() {
        executor.shutdown();
    }
}
