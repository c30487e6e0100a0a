/*
 * Defines the analysis use case: the camera side passes frames to deliver, which forwards each one
 * to the analyzer set by setAnalyzer, run on that analyzer's executor. Frame carries the raw bytes
 * and can turn them into an upright bitmap, and Builder only holds the options the use case is
 * later made from.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Size;

import java.util.concurrent.Executor;

/**
 * Hands each camera frame to an Analyzer on the analyzer's executor. The frames are NV21, at the
 * camera's preview size nearest the target resolution of the config.
 */
public final class ImageAnalysis extends CameraProvider.UseCase {
    final Size targetResolution;
    private Executor executor;
    private Analyzer analyzer;

    public ImageAnalysis(MutableOptions config) {
        // Stays null when the config sets no target resolution.
        targetResolution = config.retrieveOption(ConfigOptions.TARGET_RESOLUTION, null);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    void deliver(final Frame frame) {
        // Frames that arrive before setAnalyzer are dropped; the executor is set together with the
        // analyzer, so it is present here.
        if (analyzer != null) {
            executor.execute(() -> analyzer.analyze(frame));
        }
    }

    public interface Analyzer {
        void analyze(Frame frame);
    }

    /**
     * One camera frame: NV21 bytes, their size, and the clockwise turn that makes the picture
     * upright on the screen.
     */
    public static final class Frame {
        private final byte[] nv21;
        public final int width;
        public final int height;
        public final int rotationDegrees;

        Frame(byte[] nv21, int width, int height, int rotationDegrees) {
            this.nv21 = nv21;
            this.width = width;
            this.height = height;
            this.rotationDegrees = rotationDegrees;
        }

        /** The frame as an upright ARGB bitmap. */
        public Bitmap toBitmap() {
            // The nv21 array needs width*height luma bytes followed by one interleaved V,U pair
            // per 2x2 pixel block, which is width*height*3/2 bytes for even sizes.
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int luma = nv21[y * width + x] & 0xff;
                    // Each chroma row covers two pixel rows and x is rounded down to even, so with
                    // width 4, pixel (3,1) reads V at 8+0+2=10 and U at 11.
                    int chroma = width * height + (y >> 1) * width + (x & ~1);
                    int v = (nv21[chroma] & 0xff) - 128;
                    int u = (nv21[chroma + 1] & 0xff) - 128;
                    argb[y * width + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                            | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
            if (rotationDegrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }

        private static int clamp(float value) {
            // Rounds, then clips, so 300.4 becomes 255 and -3.2 becomes 0.
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    public static final class Builder {
        public final MutableOptions mutableConfig;

        public Builder(MutableOptions mutableConfig) {
            this.mutableConfig = mutableConfig;
        }

        public MutableOptions getUseCaseConfig() {
            return mutableConfig;
        }
    }
}
