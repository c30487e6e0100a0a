package com.google.android.gms.internal.mlkit_vision_label_custom_common;

import com.google.android.gms.common.internal.Objects;

/** Stand-in: starts the toString helper that CustomImageLabelerOptions calls (see zzd). */
public final class zze {
    private zze() {
    }

    public static zzd zza(Object object) {
        return new zzd(Objects.toStringHelper(object));
    }
}
