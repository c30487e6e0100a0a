/*
 * Wraps one token string in a value object whose equality, hash code and string form depend only
 * on that string.
 */
package com.google.firebase.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class zzc {
    private String token;

    public zzc(@NonNull String token) {
        this.token = token;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof zzc)) {
            return false;
        }

        zzc holder = (zzc) object;
        // Objects.equal also counts two null tokens as equal, which keeps this consistent with
        // hashCode.
        return Objects.equal(token, holder.token);
    }

    @NonNull
    public final String getToken() {
        return token;
    }

    @Override
    public final int hashCode() {
        // Hashing a one-element array gives 31 + token.hashCode(), or 31 when the token is null.
        return Arrays.hashCode(new Object[]{token});
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this)
                .add("token", token)
                .toString();
    }
}
