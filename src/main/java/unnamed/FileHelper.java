package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the newer screens.
 */
public final class FileHelper {
    public static final String TAG = FileHelper.class.getSimpleName();
    /** The prefix of the app's own file names. */
    public static final String BASE_NAME = "iat";

    /** The fixed file the camera app writes each photo into. */
    public static File getPhotoFile(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
    }

    /**
     * Starts the camera app writing into getPhotoFile through the app's FileProvider; the result
     * comes back with request code 9.
     */
    public static void takePhoto(Activity activity) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", getPhotoFile(activity));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 9);
    }

    /** Gives back a folder permission taken with these flags; one not held is ignored. */
    public static void releaseUriPermission(Context context, int flags, Uri uri) {
        try {
            context.getContentResolver().releasePersistableUriPermission(uri, flags);
        } catch (SecurityException e) {
            Log.w(TAG, "No permission held on " + uri);
        }
    }

    /** Decodes the image behind a content Uri; null when it cannot be read or is no image. */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot load " + uri, e);
            return null;
        }
    }

    /**
     * Writes the text as a UTF-8 .txt file into the folder, its name stamped with the date and
     * time when asked (so earlier reports stay); returns the new file, or null.
     */
    public static DocumentFile saveText(Context context, DocumentFile folder, String baseName, String text,
                                        boolean stamped) throws IOException {
        String name = stamped ? baseName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                : baseName;
        DocumentFile file = folder.createFile("text/plain", name + ".txt");
        if (file == null) return null;
        try (OutputStream out = context.getContentResolver().openOutputStream(file.getUri())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
