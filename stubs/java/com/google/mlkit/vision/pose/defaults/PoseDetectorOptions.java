package com.google.mlkit.vision.pose.defaults;

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase;

/** Stand-in of ML Kit's PoseDetectorOptions: the stand-in detector answers the same in either mode. */
public class PoseDetectorOptions extends PoseDetectorOptionsBase {
    private PoseDetectorOptions() {
    }

    public static class Builder {
        public Builder setDetectorMode(int detectorMode) {
            return this;
        }

        public Builder setPreferredHardwareConfigs(int... configs) {
            return this;
        }

        public PoseDetectorOptions build() {
            return new PoseDetectorOptions();
        }
    }
}
