package com.google.mlkit.common.model;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

/**
 * Stand-in of ML Kit's LocalModel: a custom model file named by a Uri. No TFLite engine runs here:
 * a client made with one opens the file as the engine would, then answers as the default one does.
 */
public class LocalModel {
    private final Uri uri;

    private LocalModel(Uri uri) {
        this.uri = uri;
    }

    /** Stand-in: opens the model file; one that cannot be opened fails the client, as a model ML Kit cannot load does. */
    public void load() {
        try {
            // the application, as ML Kit keeps it for itself
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null || in.read() < 0) {
                    throw new IllegalStateException("No model at " + uri);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load the model " + uri, e);
        }
    }

    public static class Builder {
        private Uri uri;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public LocalModel build() {
            return new LocalModel(uri);
        }
    }
}
