/*
 * Sends one image to the Cloud Vision API for one feature and returns the batch response.
 * annotateImage forwards to annotateImageWithFeatures without language hints. That method derives
 * the key from a resource string and builds a client whose initializer adds package and
 * certificate headers to each request. It compresses the bitmap to JPEG, wraps it in a one-item
 * batch, and executes it synchronously. Both entry points hold the class lock, so calls run one at
 * a time while the shared static apiKey is rewritten. execute blocks on network I/O, so callers
 * should stay off the UI thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.ImageContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class VisionClient {
  /**
   * This field is rewritten on every call, under the class lock.
   */
  private static String apiKey;
  /**
   * These header names let Google APIs check an API key's Android app restriction against the
   * calling package and its signing certificate.
   */
  private static final String HEADER_PACKAGE = "X-Android-Package";
  private static final String HEADER_CERT = "X-Android-Cert";
  /**
   * Vision feature type names, passed as featureName to Feature.setType.
   */
  public static final String FEATURE_LABEL_DETECTION = "LABEL_DETECTION";
  public static final String FEATURE_WEB_DETECTION = "WEB_DETECTION";
  public static final String FEATURE_LANDMARK_DETECTION = "LANDMARK_DETECTION";
  public static final String FEATURE_TEXT_DETECTION = "TEXT_DETECTION";
  public static final String FEATURE_DOCUMENT_TEXT_DETECTION = "DOCUMENT_TEXT_DETECTION";
  public static final String FEATURE_FACE_DETECTION = "FACE_DETECTION";
  public static final String FEATURE_LOGO_DETECTION = "LOGO_DETECTION";
  public static final String FEATURE_IMAGE_PROPERTIES = "IMAGE_PROPERTIES";
  public static final String FEATURE_SAFE_SEARCH_DETECTION = "SAFE_SEARCH_DETECTION";
  public static final String FEATURE_CROP_HINTS = "CROP_HINTS";

  public static BatchAnnotateImagesResponse annotateImage(final Context context, final Bitmap bitmap,
                                                          String featureName) throws IOException {
    // The block takes the same lock as the static synchronized method, and that lock is reentrant.
    synchronized (VisionClient.class) {
      return annotateImageWithFeatures(context, bitmap, featureName, null);
    }
  }
  public static synchronized BatchAnnotateImagesResponse annotateImageWithFeatures(final Context context,
                                                                                   final Bitmap bitmap, final String featureName, final List<String> languageHints) throws IOException {
    // Decode the API key stored in the resources.
    apiKey =
            new StringBuilder(context.getResources().getString(R.string.cred)).reverse().toString()
                    .replace("@", "_")
                    .replace("devteam", "x") + "M";


    // A new transport and client are built on every call; nothing is cached.
    HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    GsonFactory jsonFactory = GsonFactory.getDefaultInstance();


    VisionRequestInitializer initializer =
            new VisionRequestInitializer(apiKey) {
              /**
               * Adds the package name and signing certificate hash to the request headers.
               */
              @Override
              protected void initializeVisionRequest(VisionRequest<?> visionRequest) throws IOException {
                // The super call runs first so the key parameter is set before the headers are
                // added.
                super.initializeVisionRequest(visionRequest);

                String packageName = context.getPackageName();
                visionRequest.getRequestHeaders().set(HEADER_PACKAGE, packageName);


                // getSignatureHash gives the lowercase hex SHA-1 of the first signature, or null,
                // and the value is set as is.
                String sig = SignatureHelper.getSignatureHash(context.getPackageManager(), packageName);

                visionRequest.getRequestHeaders().set(HEADER_CERT, sig);
              }
            };

    // Passing null means no extra HTTP request initializer; the Vision initializer below does the
    // setup.
    Vision.Builder builder = new Vision.Builder(httpTransport, jsonFactory, null);
    // The server is a setting (system property vision.root.url), by default the library's own.
    builder.setRootUrl(System.getProperty("vision.root.url", Vision.DEFAULT_ROOT_URL));
    builder.setVisionRequestInitializer(initializer);

    Vision vision = builder.build();

    BatchAnnotateImagesRequest batchAnnotateImagesRequest = new BatchAnnotateImagesRequest();
    // The double-brace anonymous subclass fills the list in its instance initializer at
    // construction, adding exactly one request.
    batchAnnotateImagesRequest.setRequests(new ArrayList<AnnotateImageRequest>() {{
      AnnotateImageRequest annotateImageRequest = new AnnotateImageRequest();

      // Add the image

      Image base64EncodedImage = new Image();
      // Convert the bitmap to a JPEG
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      // The whole bitmap is compressed in memory at JPEG quality 90.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
      byte[] imageBytes = byteArrayOutputStream.toByteArray();

      // Base64 encode the JPEG
      base64EncodedImage.encodeContent(imageBytes);
      annotateImageRequest.setImage(base64EncodedImage);

      // add the features we want
      annotateImageRequest.setFeatures(new ArrayList<Feature>() {{
        Feature feature = new Feature();
        feature.setType(featureName);
        // The maximum results per feature comes from Preferences.
        feature.setMaxResults(Preferences.getMaxResults(context));
        add(feature);
      }});

      // Add the list of language(s) to use
      if (featureName.equals(FEATURE_TEXT_DETECTION)) {
        // Language hints apply only to TEXT_DETECTION, and only when the list is non-empty;
        // DOCUMENT_TEXT_DETECTION gets none.
        if (languageHints != null &&
                !languageHints.isEmpty()) {
          annotateImageRequest.setImageContext(new ImageContext().setLanguageHints(languageHints));
        }
      }

      // Add the list of one thing to the request
      add(annotateImageRequest);
    }});

    Vision.Images.Annotate annotateRequest =
            vision.images().annotate(batchAnnotateImagesRequest);
    // Send the request without GZip compression.
    annotateRequest.setDisableGZipContent(true);

    // Network or HTTP failures surface as IOException to the caller.
    return annotateRequest.execute();

  }

}
