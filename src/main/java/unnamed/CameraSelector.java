package unnamed;

import java.util.LinkedHashSet;

/**
 * Picks a camera: the first one that every filter keeps.
 */
public final class CameraSelector {
    private final LinkedHashSet<CameraFilter> filters;

    public CameraSelector(LinkedHashSet<CameraFilter> filters) {
        this.filters = filters;
    }

    /**
     * The cameras every filter keeps, in the given order; throws IllegalArgumentException when none
     * is left.
     */
    public LinkedHashSet<Integer> filter(LinkedHashSet<Integer> cameraIds) {
        LinkedHashSet<Integer> kept = cameraIds;
        for (CameraFilter cameraFilter : filters) {
            kept = cameraFilter.filter(kept);
        }
        if (kept.isEmpty()) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        return kept;
    }
}
