package com.google.mlkit.vision.pose;

/**
 * Stand-in of ML Kit's PoseDetectorOptionsBase: detector mode and preferred hardware (the stand-in
 * runs on the CPU whatever is preferred).
 */
public abstract class PoseDetectorOptionsBase {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;
    public static final int CPU = 1;
    public static final int CPU_GPU = 2;
}
