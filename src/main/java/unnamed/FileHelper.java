package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Files of the newer screens.
 */
public final class FileHelper {
    public static final String TAG = FileHelper.class.getSimpleName();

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
}
