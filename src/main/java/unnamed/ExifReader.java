package unnamed;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/** Reads the EXIF tags of an image stream. */
public final class ExifReader extends ExifInterface {

    public ExifReader(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
