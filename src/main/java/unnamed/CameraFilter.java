package unnamed;

import java.util.LinkedHashSet;

/**
 * One rule of a CameraSelector: keeps the cameras (platform camera ids) it accepts.
 */
public interface CameraFilter {
    LinkedHashSet<Integer> filter(LinkedHashSet<Integer> cameraIds);
}
