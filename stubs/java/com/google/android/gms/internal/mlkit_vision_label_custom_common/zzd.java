package com.google.android.gms.internal.mlkit_vision_label_custom_common;

import com.google.android.gms.common.internal.Objects;

/** Stand-in: the toString helper CustomImageLabelerOptions calls, over the basement's Objects.ToStringHelper. */
public final class zzd {
    private final Objects.ToStringHelper helper;

    zzd(Objects.ToStringHelper helper) {
        this.helper = helper;
    }

    public zzd zza(String name, float value) {
        helper.add(name, value);
        return this;
    }

    public zzd zzb(String name, int value) {
        helper.add(name, value);
        return this;
    }

    public zzd zzc(String name, Object value) {
        helper.add(name, value);
        return this;
    }

    @Override
    public String toString() {
        return helper.toString();
    }
}
