/*
 * Holds the fixed settings for a labeler that runs a custom model, given either as a local model
 * or as a remote one. Each Builder constructor takes exactly one model source and rejects null.
 * The builder also holds a result cap (10 unless changed), and the base builder holds the
 * confidence threshold and executor. build() hands the builder to the options constructor, which
 * copies its fields through the static accessors. equals and hashCode compare the base settings
 * together with the cap and both model fields.
 */
package com.google.mlkit.vision.label.custom;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.Immutable;

@Immutable
public class CustomImageLabelerOptions
extends ImageLabelerOptionsBase {
    /**
     * Always positive, because setMaxResultCount rejects anything below 1.
     */
    private final int maxResultCount;
    /**
     * Exactly one of localModel and remoteModel is non-null, since each Builder constructor sets
     * only its own one.
     */
    private final LocalModel localModel;
    private final CustomRemoteModel remoteModel;

    /**
     * Copies the result cap and the model out of the builder.
     */
    public CustomImageLabelerOptions(Builder builder) {
        // The base class reads its own settings from the same builder before this class copies the
        // rest.
        super(builder);
        this.maxResultCount = Builder.getMaxResultCount(builder);
        this.localModel = Builder.getLocalModel(builder);
        this.remoteModel = Builder.getRemoteModel(builder);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof CustomImageLabelerOptions)) {
            return false;
        }
        CustomImageLabelerOptions customImageLabelerOptions = (CustomImageLabelerOptions)object;
        // Objects.equal treats two nulls as equal, which matters because one model field is always
        // null.
        return super.equals(customImageLabelerOptions) && this.maxResultCount == customImageLabelerOptions.getMaxResultCount() && Objects.equal(this.localModel, customImageLabelerOptions.localModel) && Objects.equal(this.remoteModel, customImageLabelerOptions.remoteModel);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal options give equal hashes.
        return Objects.hashCode(super.hashCode(), this.maxResultCount, this.localModel, this.remoteModel);
    }

    @Override
    public String toString() {
        Objects.ToStringHelper stringHelper = Objects.toStringHelper(this);
        stringHelper.add("localModel", this.localModel);
        stringHelper.add("maxResultCount", this.maxResultCount);
        // The threshold lives in the base class, so it is read through its getter.
        stringHelper.add("confidenceThreshold", super.getConfidenceThreshold());
        stringHelper.add("remoteModel", this.remoteModel);
        return stringHelper.toString();
    }

    @KeepForSdk
    public LocalModel getLocalModel() {
        return this.localModel;
    }

    @KeepForSdk
    public int getMaxResultCount() {
        return this.maxResultCount;
    }

    @KeepForSdk
    public CustomRemoteModel getRemoteModel() {
        return this.remoteModel;
    }

    public static class Builder
    extends ImageLabelerOptionsBase.Builder<Builder> {
        private LocalModel localModel;
        private CustomRemoteModel remoteModel;
        /**
         * Default cap used when setMaxResultCount is never called.
         */
        private int maxResultCount = 10;

        public Builder(LocalModel localModel) {
            Preconditions.checkNotNull(localModel);
            this.localModel = localModel;
        }

        public Builder(CustomRemoteModel customRemoteModel) {
            Preconditions.checkNotNull(customRemoteModel);
            this.remoteModel = customRemoteModel;
        }

        @Override
        public Builder setExecutor(Executor executor) {
            return super.setExecutor(executor);
        }

        @Override
        public CustomImageLabelerOptions build() {
            return new CustomImageLabelerOptions(this);
        }

        @Override
        public Builder setConfidenceThreshold(float f) {
            return super.setConfidenceThreshold(f);
        }

        public Builder setMaxResultCount(int n) {
            // checkArgument throws IllegalArgumentException, so setMaxResultCount(0) or
            // setMaxResultCount(-3) fails and leaves the cap unchanged.
            Preconditions.checkArgument(n > 0, "maxResultCount value %d should be positive", n);
            this.maxResultCount = n;
            return this;
        }

        /**
         * These static accessors let the options constructor read the builder's private fields.
         */
        public static int getMaxResultCount(Builder builder) {
            return builder.maxResultCount;
        }

        public static CustomRemoteModel getRemoteModel(Builder builder) {
            return builder.remoteModel;
        }

        public static LocalModel getLocalModel(Builder builder) {
            return builder.localModel;
        }
    }
}
