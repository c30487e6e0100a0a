/*
 * Helpers for a photo screen: download a bitmap from a web address, turn a picture upright from
 * its EXIF orientation, scale it so its longer side has a given size, draw green outlines of
 * rectangles or Vision API bounding polygons onto a canvas, and list an image's EXIF tags as text.
 * Every EXIF read goes through openExif, which feeds getExifRotation (used by rotateByExif) and
 * getExifList (used by getExifText). scaleBitmap hands back a mutable bitmap so the drawing
 * methods can mark it up, and each drawing method returns the canvas it was given. The public flag
 * arrays choose which markers drawPolygons draws, and loadBitmap is synchronized on the class, so
 * only one download runs at a time.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import androidx.exifinterface.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.api.services.vision.v1.model.BoundingPoly;
import com.google.api.services.vision.v1.model.Vertex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All members are static, so the class keeps no per-instance state.
 */
public final class ImageUtils {

    // Polygon drawing flags: [0] vertex circles, [1] diagonal with its perpendicular, [2] rectangle
    public final static boolean allEnabled[] = { true, true, true };
    /**
     * These arrays are public and shared, so writing one of their elements changes the drawing for
     * every caller that passes that array.
     */
    public final static boolean justCircles[] = { true, false, false };
    public final static boolean circlesAndLine[] = { true, true, false };
    public final static boolean justLines[] = { false, true, false };
    /**
     * diamondsAndCircles holds the same values as circlesAndLine, and firstAndLast the same as
     * squaresAndCircles, so each pair draws alike.
     */
    public final static boolean diamondsAndCircles[] = { true, true, false };
    public final static boolean diamondsAndSquares[] = { false, true, true };
    public final static boolean squaresAndCircles[] = { true, false, true };
    public final static boolean firstAndLast[] = { true, false, true };

    /**
     * Divides the pixel area of the first bitmap by that of the second in float arithmetic, so a
     * 200x100 bitmap over a 100x100 one gives 2.0. A second bitmap with zero area gives an
     * infinite result rather than an exception.
     */
    private static float areaRatio(Bitmap bitmap1, Bitmap bitmap2) {
        return (float) bitmap1.getWidth() * bitmap1.getHeight() / (bitmap2.getWidth() * bitmap2.getHeight());
    }

    /**
     * Reads the rotation in degrees (0, 90, 180 or 270) from the image at uri and, when it is not
     * 0, builds a filtered rotated copy, so a 400x300 bitmap at 90 degrees becomes 300x400. The
     * input bitmap is not recycled, so the caller still holds it when a new one comes back.
     */
    public static Bitmap rotateByExif(Context mContext, Bitmap mBitmap, Uri uri) {
        Matrix matrix = new Matrix();
        int orientation = getExifRotation(mContext, uri);
        // A rotation of 0 covers normal orientation, flipped orientations and any failure to read
        // EXIF, and in each of these cases the input bitmap is returned unchanged.
        if (orientation != 0) {
            matrix.postRotate(orientation);
            Bitmap nbm = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            if (nbm != null) mBitmap = nbm;
        }
        return mBitmap;
    }

    /**
     * This blocks on network I/O and is synchronized on the class, so only one download runs at a
     * time. It must not be called on the main thread; its failure dialog is shown there.
     */
    synchronized public static Bitmap loadBitmap(Context context, String src) {
        // A malformed address, a network error or any other exception ends in the catch below,
        // which returns null.
        Bitmap bmp;
        try {
            URL url = new URL(src);
            InputStream input = url.openStream();
            // decodeStream gives null for data that is not an image, and in that case no dialog is
            // shown and null is returned.
            bmp = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            // The dialog is posted to the main looper because this method runs on a worker thread,
            // and context must still be usable when the posted message runs.
            new Handler(Looper.getMainLooper()).post(() -> Dialogs.showMessageDialog(context, context.getResources().getString(R.string.photo_flipper), context.getResources().getString(R.string.err_invalid_web_address)));
            e.printStackTrace();
            bmp = null;
        }
        return bmp;
    }

    /**
     * Sets the longer side to newSize and scales the shorter side by the same factor, truncating
     * toward zero. When a new bitmap is made, the source is recycled, so the caller must use only
     * the returned bitmap afterwards.
     */
    public static Bitmap scaleBitmap(Bitmap mBitmap, int newSize, boolean filter) {
        int width = mBitmap.getWidth(), height = mBitmap.getHeight();
        int finalWidth = 0, finalHeight = 0;
        if (height > width) {
            finalHeight = newSize;
            // For example, an image 3000 wide and 4000 tall with newSize 1000 gives a width of
            // 3000*1000/4000 = 750, so the result is 750x1000.
            finalWidth = (int) ((float) width * newSize / height);
        } else if (width > height) {
            finalWidth = newSize;
            finalHeight = (int) ((float) height * newSize / width);
        } else if (height == width) {
            finalHeight = finalWidth = newSize;
        }
        // If the shorter side truncates to 0, for example 1000x1 scaled to 100 gives 100x0,
        // createScaledBitmap throws because both dimensions must be positive.
        Bitmap nbm = Bitmap.createScaledBitmap(mBitmap, finalWidth, finalHeight, filter);
        // Recycling frees the source's pixel memory at once. It is skipped when createScaledBitmap
        // returned the same object, which it can do when the size is unchanged, because recycling
        // then would kill the bitmap being returned.
        if (mBitmap != nbm && !mBitmap.isRecycled()) mBitmap.recycle();
        // Callers draw their markers on the result, so an immutable one is copied.
        return nbm.isMutable() ? nbm : nbm.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Strokes each rectangle as a green outline 5 pixels wide onto the canvas it is given, and
     * returns that same canvas so calls can be chained.
     */
    public static Canvas drawRects(Canvas canvas, ArrayList<Rect> rects) {
        Paint p = new Paint();
        p.setColor(Color.GREEN);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);
        if (rects.size() > 0) {
            Iterator<Rect> it = rects.iterator();
            while (it.hasNext()) {
                Rect rect = it.next();
                // Null entries and empty rectangles (zero or negative width or height) are passed
                // over, so one bad entry does not stop the others from being drawn.
                if (rect != null && !rect.isEmpty()) canvas.drawRect(rect, p);
            }
        }
        return canvas;
    }

    /**
     * Walks each polygon's vertices in order with a counter, drawing a circle at each vertex. When
     * it reaches the fourth vertex it uses the second and fourth vertices as opposite corners for
     * the diagonal markers and the rectangle. drawIndicators needs at least three entries, and
     * index 2 is read only once a fourth vertex is reached.
     */
    private static Canvas drawPolygons(Canvas canvas, ArrayList<BoundingPoly> polygons, float scale, boolean[] drawIndicators) {
        Paint p = new Paint();
        p.setColor(Color.GREEN);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);
        // i counts vertices within the current polygon, and (x1, y1) keeps the most recent of its
        // first two vertices.
        int i = 0;
        float x1 = 0, y1 = 0;
        if (polygons != null &&
            polygons.size() > 0)
        {
            Iterator<BoundingPoly> polys = polygons.iterator();
            while (polys.hasNext())
            {
                BoundingPoly poly = polys.next();
                List<Vertex> verts = null;
                try {
                    // A null polygon entry throws here; the exception is logged and that polygon
                    // is skipped.
                    verts = poly.getVertices();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                if (verts != null && !verts.isEmpty()) {
                    for (Vertex vertex : verts) {
                        float x2 = 0, y2 = 0;
                        try {
                            // getX and getY return boxed values, so a missing coordinate throws on
                            // unboxing and is drawn as 0.
                            x2 = 1f * vertex.getX();
                        } catch (NullPointerException ex) {
                        }
                        try {
                            y2 = 1f * vertex.getY();
                        } catch (NullPointerException ex) {
                        }
                        // Every vertex gets a radius-20 circle, whatever its position in the
                        // polygon, so polygons with fewer than four vertices show only circles.
                        if (drawIndicators[0])  canvas.drawCircle(x2, y2, 20, p);
                        i++;
                        // After the first two vertices (x1, y1) holds the second one, and the
                        // third vertex gets nothing but its circle.
                        if (i <= 2) {
                            x1 = x2;
                            y1 = y2;
                        } else if (i > 2 && i <= 4) {
                            if (i == 4) {
                                // The diagonal joins the second vertex, held in (x1, y1), to the
                                // fourth, the current (x2, y2).
                                if (drawIndicators[1]) {
                                    canvas.drawLine(x1, y1, x2, y2, p);
                                    // perpendicular of the same length through the diagonal's midpoint
                                    float a1 = ((x1 + x2)/2), b1 = ((y1 + y2)/2);
                                    // The half-diagonal (a2, b2) turned by a right angle is (-b2,
                                    // a2). For a second vertex at (10,0) and a fourth at (0,10)
                                    // the midpoint is (5,5), (a2, b2) is (5,-5), and the
                                    // perpendicular runs from (10,10) to (0,0), the other diagonal
                                    // of that square.
                                    float a2 = ((x1 - x2)/2), b2 = ((y1 - y2)/2);
                                    float x3 = a1 - b2, y3 = b1 + a2;
                                    float x4 = a1 + b2, y4 = b1 - a2;
                                    canvas.drawLine(x3, y3, x4, y4, p);
                                }
                                if (drawIndicators[2]) {
                                    // Uses the second and fourth vertices as opposite corners:
                                    // left x1, top y2, right x2, bottom y1.
                                    canvas.drawRect(x1, y2, x2, y1, p);
                                    // The counter restarts only when rectangles are drawn, so
                                    // vertices five to eight then form a new group of four.
                                    // Without this flag, vertices after the fourth get only
                                    // circles.
                                    i = 0;
                                }
                            }
                        }
                    }
                }
                // Resets the count for the next polygon. x1 and y1 are not reset, but the next
                // polygon's first two vertices overwrite them before they are used.
                i = 0;
            }
        }
        return canvas;
    }

    /**
     * Forwards with a scale of 1, so coordinates are drawn exactly as given in the polygons.
     */
    public static Canvas drawPolygons(Canvas canvas, ArrayList<BoundingPoly> polygons, boolean[] drawIndicators) {
        return drawPolygons(canvas, polygons, 1, drawIndicators);
    }

    /**
     * Draws circles, the diagonal with its perpendicular, and rectangles on every polygon.
     */
    public static Canvas drawAllPolygons(Canvas canvas, ArrayList<BoundingPoly> polygons) {
        return drawPolygons(canvas, polygons, 1.0f, allEnabled);
    }

    /**
     * Returns null below KitKat or when opening or parsing the stream fails with an IOException,
     * and each caller treats null as "no EXIF".
     */
    @SuppressLint("NewApi")
    private static ExifInterface openExif(Context mContext, Uri uri) throws IOException {
        ExifInterface exif = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                ContentResolver cr = mContext.getContentResolver();
                // try-with-resources closes the stream as soon as the ExifInterface constructor
                // has read the tags from it.
                try (InputStream inputStream = cr.openInputStream(uri)) {
                    exif = new ExifInterface(inputStream);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return exif;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees for rotateByExif, and gives 0 whenever
     * nothing can be read.
     */
    private static int getExifRotation(Context mContext, Uri uri) {
        int rotation = 0;
        try {
            ExifInterface exif = openExif(mContext, uri);
            if (exif != null) {
                // Only the three pure rotations are mapped, so flipped, transposed, transverse or
                // undefined orientations all give 0.
                switch (exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        break;
                }
            }
        } catch (Error|Exception ex) {
            ex.printStackTrace();
        }
        return rotation;
    }

    /**
     * Returns null below KitKat, an empty list when the image cannot be opened, and otherwise one
     * "Tag: value" string for each tag present, in the order of the arrays below.
     */
    @SuppressLint("NewApi")
    private static ArrayList<String> getExifList(Context mContext, Uri uri) throws IOException {
        ArrayList<String> list = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            list = new ArrayList<>();
            ExifInterface exif = ImageUtils.openExif(mContext, uri);
            // An image that cannot be opened gives no tags.
            if (exif == null) return list;
            // The values are fetched by the literal tag names, and each index here pairs with the
            // label at the same index in exifTable.
            String out[] = new String[] {
                    exif.getAttribute("Artist"),
                    exif.getAttribute("BitsPerSample"),
                    exif.getAttribute("Compression"),
                    exif.getAttribute("Copyright"),
                    exif.getAttribute("DateTime"),
                    exif.getAttribute("ImageDescription"),
                    exif.getAttribute("ImageLength"),
                    exif.getAttribute("ImageWidth"),
                    exif.getAttribute("JPEGInterchangeFormat"),
                    exif.getAttribute("JPEGInterchangeFormatLength"),
                    exif.getAttribute("Make"),
                    exif.getAttribute("Model"),
                    exif.getAttribute("Orientation"),
                    exif.getAttribute("PhotometricInterpretation"),
                    exif.getAttribute("PlanarConfiguration"),
                    exif.getAttribute("PrimaryChromaticities"),
                    exif.getAttribute("ReferenceBlackWhite"),
                    exif.getAttribute("ResolutionUnit"),
                    exif.getAttribute("RowsPerStrip"),
                    exif.getAttribute("SamplesPerPixel"),
                    exif.getAttribute("Software"),
                    exif.getAttribute("StripByteCounts"),
                    exif.getAttribute("StripOffsets"),
                    exif.getAttribute("TransferFunction"),
                    exif.getAttribute("WhitePoint"),
                    exif.getAttribute("XResolution"),
                    exif.getAttribute("YCbCrCoefficients"),
                    exif.getAttribute("YCbCrPositioning"),
                    exif.getAttribute("YCbCrSubSampling"),
                    exif.getAttribute("YResolution"),
                    exif.getAttribute("ApertureValue"),
                    exif.getAttribute("BrightnessValue"),
                    exif.getAttribute("CFAPattern"),
                    exif.getAttribute("ColorSpace"),
                    exif.getAttribute("ComponentsConfiguration"),
                    exif.getAttribute("CompressedBitsPerPixel"),
                    exif.getAttribute("Contrast"),
                    exif.getAttribute("CustomRendered"),
                    exif.getAttribute("DateTimeDigitized"),
                    exif.getAttribute("DateTimeOriginal"),
                    exif.getAttribute("DeviceSettingDescription"),
                    exif.getAttribute("DigitalZoomRatio"),
                    exif.getAttribute("ExifVersion"),
                    exif.getAttribute("ExposureBiasValue"),
                    exif.getAttribute("ExposureIndex"),
                    exif.getAttribute("ExposureMode"),
                    exif.getAttribute("ExposureProgram"),
                    exif.getAttribute("ExposureTime"),
                    exif.getAttribute("FNumber"),
                    exif.getAttribute("FileSource"),
                    exif.getAttribute("Flash"),
                    exif.getAttribute("FlashEnergy"),
                    exif.getAttribute("FlashpixVersion"),
                    exif.getAttribute("FocalLength"),
                    exif.getAttribute("FocalLengthIn35mmFilm"),
                    exif.getAttribute("FocalPlaneResolutionUnit"),
                    exif.getAttribute("FocalPlaneXResolution"),
                    exif.getAttribute("FocalPlaneYResolution"),
                    exif.getAttribute("GainControl"),
                    exif.getAttribute("ImageUniqueID"),
                    exif.getAttribute("LightSource"),
                    exif.getAttribute("MakerNote"),
                    exif.getAttribute("MaxApertureValue"),
                    exif.getAttribute("MeteringMode"),
                    exif.getAttribute("NewSubfileType"),
                    exif.getAttribute("OECF"),
                    exif.getAttribute("PixelXDimension"),
                    exif.getAttribute("PixelYDimension"),
                    exif.getAttribute("RelatedSoundFile"),
                    exif.getAttribute("Saturation"),
                    exif.getAttribute("SceneCaptureType"),
                    exif.getAttribute("SceneType"),
                    exif.getAttribute("SensingMethod"),
                    exif.getAttribute("Sharpness"),
                    exif.getAttribute("ShutterSpeedValue"),
                    exif.getAttribute("SpatialFrequencyResponse"),
                    exif.getAttribute("SpectralSensitivity"),
                    exif.getAttribute("SubfileType"),
                    exif.getAttribute("SubSecTime"),
                    exif.getAttribute("SubSecTimeDigitized"),
                    exif.getAttribute("SubSecTimeOriginal"),
                    exif.getAttribute("SubjectArea"),
                    exif.getAttribute("SubjectDistance"),
                    exif.getAttribute("SubjectDistanceRange"),
                    exif.getAttribute("SubjectLocation"),
                    exif.getAttribute("UserComment"),
                    exif.getAttribute("WhiteBalance"),
                    exif.getAttribute("GPSAltitude"),
                    exif.getAttribute("GPSAltitudeRef"),
                    exif.getAttribute("GPSAreaInformation"),
                    exif.getAttribute("GPSDOP"),
                    exif.getAttribute("GPSDateStamp"),
                    exif.getAttribute("GPSDestBearing"),
                    exif.getAttribute("GPSDestBearingRef"),
                    exif.getAttribute("GPSDestDistance"),
                    exif.getAttribute("GPSDestDistanceRef"),
                    exif.getAttribute("GPSDestLatitude"),
                    exif.getAttribute("GPSDestLatitudeRef"),
                    exif.getAttribute("GPSDestLongitude"),
                    exif.getAttribute("GPSDestLongitudeRef"),
                    exif.getAttribute("GPSDifferential"),
                    exif.getAttribute("GPSImgDirection"),
                    exif.getAttribute("GPSImgDirectionRef"),
                    exif.getAttribute("GPSLatitude"),
                    exif.getAttribute("GPSLatitudeRef"),
                    exif.getAttribute("GPSLongitude"),
                    exif.getAttribute("GPSLongitudeRef"),
                    exif.getAttribute("GPSMapDatum"),
                    exif.getAttribute("GPSMeasureMode"),
                    exif.getAttribute("GPSProcessingMethod"),
                    exif.getAttribute("GPSSatellites"),
                    exif.getAttribute("GPSSpeed"),
                    exif.getAttribute("GPSSpeedRef"),
                    exif.getAttribute("GPSStatus"),
                    exif.getAttribute("GPSTimeStamp"),
                    exif.getAttribute("GPSTrack"),
                    exif.getAttribute("GPSTrackRef"),
                    exif.getAttribute("GPSVersionID"),
                    exif.getAttribute("InteroperabilityIndex"),
                    exif.getAttribute("ThumbnailImageLength"),
                    exif.getAttribute("ThumbnailImageWidth"),
                    exif.getAttribute("DNGVersion"),
                    exif.getAttribute("DefaultCropSize"),
                    exif.getAttribute("ThumbnailImage"),
                    exif.getAttribute("PreviewImageStart"),
                    exif.getAttribute("PreviewImageLength"),
                    exif.getAttribute("AspectFrame"),
                    exif.getAttribute("SensorBottomBorder"),
                    exif.getAttribute("SensorLeftBorder"),
                    exif.getAttribute("SensorRightBorder"),
                    exif.getAttribute("SensorTopBorder"),
                    exif.getAttribute("ISO"),
                    exif.getAttribute("JpgFromRaw")
            };
            // Must match out entry for entry in order and length; adding a tag to only one of the
            // two arrays mislabels every later value or overruns exifTable in the loop.
            String[] exifTable = new String[] {
                    "Artist",
                    "BitsPerSample",
                    "Compression",
                    "Copyright",
                    "DateTime",
                    "ImageDescription",
                    "ImageLength",
                    "ImageWidth",
                    "JPEGInterchangeFormat",
                    "JPEGInterchangeFormatLength",
                    "Make",
                    "Model",
                    "Orientation",
                    "PhotometricInterpretation",
                    "PlanarConfiguration",
                    "PrimaryChromaticities",
                    "ReferenceBlackWhite",
                    "ResolutionUnit",
                    "RowsPerStrip",
                    "SamplesPerPixel",
                    "Software",
                    "StripByteCounts",
                    "StripOffsets",
                    "TransferFunction",
                    "WhitePoint",
                    "XResolution",
                    "YCbCrCoefficients",
                    "YCbCrPositioning",
                    "YCbCrSubSampling",
                    "YResolution",
                    "ApertureValue",
                    "BrightnessValue",
                    "CFAPattern",
                    "ColorSpace",
                    "ComponentsConfiguration",
                    "CompressedBitsPerPixel",
                    "Contrast",
                    "CustomRendered",
                    "DateTimeDigitized",
                    "DateTimeOriginal",
                    "DeviceSettingDescription",
                    "DigitalZoomRatio",
                    "ExifVersion",
                    "ExposureBiasValue",
                    "ExposureIndex",
                    "ExposureMode",
                    "ExposureProgram",
                    "ExposureTime",
                    "FNumber",
                    "FileSource",
                    "Flash",
                    "FlashEnergy",
                    "FlashpixVersion",
                    "FocalLength",
                    "FocalLengthIn35mmFilm",
                    "FocalPlaneResolutionUnit",
                    "FocalPlaneXResolution",
                    "FocalPlaneYResolution",
                    "GainControl",
                    "ImageUniqueID",
                    "LightSource",
                    "MakerNote",
                    "MaxApertureValue",
                    "MeteringMode",
                    "NewSubfileType",
                    "OECF",
                    "PixelXDimension",
                    "PixelYDimension",
                    "RelatedSoundFile",
                    "Saturation",
                    "SceneCaptureType",
                    "SceneType",
                    "SensingMethod",
                    "Sharpness",
                    "ShutterSpeedValue",
                    "SpatialFrequencyResponse",
                    "SpectralSensitivity",
                    "SubfileType",
                    "SubSecTime",
                    "SubSecTimeDigitized",
                    "SubSecTimeOriginal",
                    "SubjectArea",
                    "SubjectDistance",
                    "SubjectDistanceRange",
                    "SubjectLocation",
                    "UserComment",
                    "WhiteBalance",
                    "GPSAltitude",
                    "GPSAltitudeRef",
                    "GPSAreaInformation",
                    "GPSDOP",
                    "GPSDateStamp",
                    "GPSDestBearing",
                    "GPSDestBearingRef",
                    "GPSDestDistance",
                    "GPSDestDistanceRef",
                    "GPSDestLatitude",
                    "GPSDestLatitudeRef",
                    "GPSDestLongitude",
                    "GPSDestLongitudeRef",
                    "GPSDifferential",
                    "GPSImgDirection",
                    "GPSImgDirectionRef",
                    "GPSLatitude",
                    "GPSLatitudeRef",
                    "GPSLongitude",
                    "GPSLongitudeRef",
                    "GPSMapDatum",
                    "GPSMeasureMode",
                    "GPSProcessingMethod",
                    "GPSSatellites",
                    "GPSSpeed",
                    "GPSSpeedRef",
                    "GPSStatus",
                    "GPSTimeStamp",
                    "GPSTrack",
                    "GPSTrackRef",
                    "GPSVersionID",
                    "InteroperabilityIndex",
                    "ThumbnailImageLength",
                    "ThumbnailImageWidth",
                    "DNGVersion",
                    "DefaultCropSize",
                    "ThumbnailImage",
                    "PreviewImageStart",
                    "PreviewImageLength",
                    "AspectFrame",
                    "SensorBottomBorder",
                    "SensorLeftBorder",
                    "SensorRightBorder",
                    "SensorTopBorder",
                    "ISO",
                    "JpgFromRaw"
            };

            // Tags the image does not have come back null and are skipped, so a picture with only
            // Make "A" and Model "B" gives the list ["Make: A", "Model: B"].
            for (int i = 0; i < out.length; i++) {
                if (out[i] != null) list.add(
                        exifTable[i] + ": " + out[i]
                );
            }
        }
        return list;
    }

    /**
     * Each tag becomes "-> Tag: value" followed by a blank line. An image with no tags, or one
     * that cannot be opened, gives an empty string.
     */
    public static String getExifText(Context context, Uri mUri) throws IOException {
        // The list may be null below KitKat and empty for an unreadable image, and both give the
        // empty string.
        ArrayList<String> exifList = getExifList(context, mUri);
        String text = "";
        // Below KitKat no list is read, which gives no tags.
        if (exifList == null) return text;
        Iterator<String> it = exifList.iterator();
        while (it.hasNext()) {
            String exifTag = it.next();
            // Each tag ends with its own separator, so the tags "Make: A" and "Model: B" give "->
            // Make: A\n\n-> Model: B\n\n", with the text ending in a blank line.
            text += "-> " + exifTag + "\n\n";
        }
        return text;
    }
}
