package standin;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in: what the ML Kit client stand-ins share. process runs detect on a background executor
 * and answers through a Task, so listeners run on the main thread as with ML Kit; a closed client
 * fails its tasks. Tracking ids follow boxes from one frame to the next.
 */
public abstract class DetectorClient<T> implements Closeable {
    private static final Executor SHARED = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "mlkit-standin");
        thread.setDaemon(true);
        return thread;
    });

    private final Executor executor;
    private volatile boolean closed;
    private List<Rect> lastBoxes = new ArrayList<>();
    private List<Integer> lastIds = new ArrayList<>();
    private int nextId;

    protected DetectorClient(Executor executor) {
        this.executor = executor != null ? executor : SHARED;
    }

    protected abstract T detect(InputImage image) throws Exception;

    public Task<T> process(InputImage image) {
        return Tasks.call(executor, () -> {
            if (closed) {
                throw new IllegalStateException("The detector is closed");
            }
            return detect(image);
        });
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Tracking ids: a box that overlaps one of the previous frame by more than a third keeps its id. */
    protected synchronized List<Integer> track(List<Rect> boxes) {
        List<Integer> ids = new ArrayList<>();
        boolean[] taken = new boolean[lastBoxes.size()];
        for (Rect box : boxes) {
            int best = -1;
            float bestOverlap = 1 / 3f;
            for (int i = 0; i < lastBoxes.size(); i++) {
                Rect last = lastBoxes.get(i);
                Rect common = new Rect();
                if (!taken[i] && common.setIntersect(box, last)) {
                    float inter = common.width() * (float) common.height();
                    float overlap = inter / (box.width() * box.height() + last.width() * last.height() - inter);
                    if (overlap > bestOverlap) {
                        best = i;
                        bestOverlap = overlap;
                    }
                }
            }
            if (best >= 0) {
                taken[best] = true;
            }
            ids.add(best >= 0 ? lastIds.get(best) : nextId++);
        }
        lastBoxes = boxes;
        lastIds = ids;
        return ids;
    }

    /** A confidence from a share of the image: an eighth of the image gives 0.5. */
    protected static float confidence(float share) {
        return (float) Math.cbrt(share);
    }
}
