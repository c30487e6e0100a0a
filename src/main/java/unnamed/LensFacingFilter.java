package unnamed;

import java.util.LinkedHashSet;

/**
 * Keeps the cameras whose lens faces the given way: 0 = front, 1 = back (the other way round from
 * the platform camera's facing values).
 */
public final class LensFacingFilter implements CameraFilter {
    private final int lensFacing;

    public LensFacingFilter(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    @Override
    public LinkedHashSet<Integer> filter(LinkedHashSet<Integer> cameraIds) {
        int facing = lensFacing == 0 ? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
                : android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        LinkedHashSet<Integer> kept = new LinkedHashSet<>();
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        for (int id : cameraIds) {
            android.hardware.Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                kept.add(id);
            }
        }
        return kept;
    }
}
