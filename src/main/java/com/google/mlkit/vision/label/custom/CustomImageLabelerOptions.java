package com.google.mlkit.vision.label.custom;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_vision_label_custom_common.zzd;
import com.google.android.gms.internal.mlkit_vision_label_custom_common.zze;
import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.Immutable;

/**
 * Holds the model source and result cap on top of the base options. Exactly one of the local or
 * remote model is set, depending on which Builder constructor was used.
 */
@Immutable
public class CustomImageLabelerOptions
extends ImageLabelerOptionsBase {
    private final int zza;
    private final LocalModel zzb;
    private final CustomRemoteModel zzc;

    /**
     * Copies the result cap and the model out of the builder.
     */
    public CustomImageLabelerOptions(Builder builder) {
        super(builder);
        this.zza = Builder.zzc(builder);
        this.zzb = Builder.zze(builder);
        this.zzc = Builder.zzd(builder);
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
        // The max count is compared through the getter, which returns the same field.
        return super.equals(customImageLabelerOptions) && this.zza == customImageLabelerOptions.getMaxResultCount() && Objects.equal(this.zzb, customImageLabelerOptions.zzb) && Objects.equal(this.zzc, customImageLabelerOptions.zzc);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal options give equal hashes.
        return Objects.hashCode(super.hashCode(), this.zza, this.zzb, this.zzc);
    }

    @Override
    public String toString() {
        zzd stringHelper = zze.zza(this);
        stringHelper.zzc("localModel", this.zzb);
        stringHelper.zzb("maxResultCount", this.zza);
        // The confidence threshold lives in the base class and is read through its getter.
        stringHelper.zza("confidenceThreshold", super.getConfidenceThreshold());
        stringHelper.zzc("remoteModel", this.zzc);
        return stringHelper.toString();
    }

    @KeepForSdk
    public LocalModel getLocalModel() {
        return this.zzb;
    }

    @KeepForSdk
    public int getMaxResultCount() {
        return this.zza;
    }

    @KeepForSdk
    public CustomRemoteModel getRemoteModel() {
        return this.zzc;
    }

    public static class Builder
    extends ImageLabelerOptionsBase.Builder<Builder> {
        private LocalModel zza;
        private CustomRemoteModel zzb;
        /**
         * Default cap of 10 labels when setMaxResultCount is never called.
         */
        private int zzc = 10;

        /**
         * A null model fails here, so a built options object always has a non-null model.
         */
        public Builder(LocalModel localModel) {
            Preconditions.checkNotNull(localModel);
            this.zza = localModel;
        }

        public Builder(CustomRemoteModel customRemoteModel) {
            Preconditions.checkNotNull(customRemoteModel);
            this.zzb = customRemoteModel;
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
            // Zero or negative counts throw IllegalArgumentException; the previous value is kept.
            Preconditions.checkArgument(n > 0, "maxResultCount value %d should be positive", (Object)n);
            this.zzc = n;
            return this;
        }

        /**
         * Static accessors let the outer constructor copy the builder's private fields.
         */
        public static int zzc(Builder builder) {
            return builder.zzc;
        }

        public static CustomRemoteModel zzd(Builder builder) {
            return builder.zzb;
        }

        public static LocalModel zze(Builder builder) {
            return builder.zza;
        }
    }
}
