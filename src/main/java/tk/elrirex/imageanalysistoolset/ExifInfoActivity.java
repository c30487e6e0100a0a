package tk.elrirex.imageanalysistoolset;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import unnamed.Dialogs;
import unnamed.ImageUtils;

/**
 * EXIF info activity: lists the EXIF tags of the picked image.
 */
public class ExifInfoActivity extends ToolActivity {

    static final String TAG = ExifInfoActivity.class.getSimpleName();
    private static final String WEB_IMAGE_FILE_NAME = "web.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpTool(R.layout.activity_tool, R.string.exif_prompt);
    }

    /**
     * Lists the tags of the image shown. The tags are read from the Uri itself, so the image
     * must come as a file: a web image is first downloaded to one (see loadUrl). Not an image
     * fails in loadImage; an image that cannot be opened again for its tags shows none.
     * @param bitmap The picked image
     */
    @Override
    protected void onImagePicked(Bitmap bitmap) throws IOException {
        String exifText = ImageUtils.getExifText(this, imageUri);
        resultText.setText(exifText.isEmpty() ? getResources().getString(R.string.exif_none) : exifText);
    }

    /**
     * The image is saved as it is downloaded, tags included, and read back from that file; a
     * decoded bitmap would have lost them. The download runs on a thread of its own, the rest on
     * the main thread.
     * @param inputUrl The address typed in, not empty
     */
    @Override
    protected void loadUrl(String inputUrl) {
        File file = new File(getCacheDir(), WEB_IMAGE_FILE_NAME);
        new Thread(() -> {
            try (InputStream in = new URL(inputUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                runOnUiThread(() -> Dialogs.showMessageDialog(this, getResources().getString(R.string.photo_flipper), getResources().getString(R.string.err_invalid_web_address)));
                e.printStackTrace();
                return;
            }
            runOnUiThread(() -> loadImage(Uri.fromFile(file)));
        }).start();
    }
}
