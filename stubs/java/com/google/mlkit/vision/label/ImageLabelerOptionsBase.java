package com.google.mlkit.vision.label;

import com.google.android.gms.common.internal.Objects;

import java.util.concurrent.Executor;

/** Stand-in of ML Kit's ImageLabelerOptionsBase: the confidence threshold (0.5 unless set) and executor. */
public abstract class ImageLabelerOptionsBase {
    private final float confidenceThreshold;
    private final Executor executor;

    protected ImageLabelerOptionsBase(Builder<?> builder) {
        this.confidenceThreshold = builder.confidenceThreshold;
        this.executor = builder.executor;
    }

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public Executor getExecutor() {
        return executor;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ImageLabelerOptionsBase)) {
            return false;
        }
        ImageLabelerOptionsBase other = (ImageLabelerOptionsBase) object;
        return confidenceThreshold == other.confidenceThreshold && Objects.equal(executor, other.executor);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(confidenceThreshold, executor);
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        private float confidenceThreshold = 0.5f;
        private Executor executor;

        public B setExecutor(Executor executor) {
            this.executor = executor;
            return (B) this;
        }

        public B setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return (B) this;
        }

        public abstract ImageLabelerOptionsBase build();
    }
}
