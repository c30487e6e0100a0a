package com.google.firebase.internal;

import com.google.android.gms.common.internal.zzbg;

import java.util.Arrays;

import unnamed.NonNull2;

/**
 * Holds a single token string; two instances are equal exactly when their tokens are equal.
 */
public final class zzc {
    private String zzecl;

    public zzc(@NonNull2 String token) {
        this.zzecl = token;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof zzc)) {
            return false;
        }

        zzc holder = (zzc) object;
        return zzbg.equal(zzecl, holder.zzecl);
    }

    @NonNull2
    public final String getToken() {
        return zzecl;
    }

    @Override
    public final int hashCode() {
        // Hashes the same single field that equals compares, so equal holders always hash alike.
        return Arrays.hashCode(new Object[]{zzecl});
    }

    @Override
    public final String toString() {
        return zzbg.zzx(this)
                .zzg("token", zzecl)
                .toString();
    }
}
