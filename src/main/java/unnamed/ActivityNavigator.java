/*
 * Starts each of the app's screens from a given Context with explicit Intents, one static method
 * per target Activity. The image tools all receive the chosen image as a Uri extra under the key
 * imagePathExtra, and each receiving Activity must read it under that same key. Home and
 * subscription take no image and are started with FLAG_ACTIVITY_CLEAR_TOP. The licence page is
 * opened through IntentHelper.openUrl rather than an Activity of this app.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import tk.elrirex.imageanalysistoolset.BarcodeDetectorActivity;
import tk.elrirex.imageanalysistoolset.CensorshipMeterActivity;
import tk.elrirex.imageanalysistoolset.ColorimeterActivity;
import tk.elrirex.imageanalysistoolset.ElementDetectorActivity;
import tk.elrirex.imageanalysistoolset.ExifInfoActivity;
import tk.elrirex.imageanalysistoolset.HomeActivity;
import tk.elrirex.imageanalysistoolset.LandmarkDetectorActivity;
import tk.elrirex.imageanalysistoolset.LogoDetectorActivity;
import tk.elrirex.imageanalysistoolset.OcrActivity;
import tk.elrirex.imageanalysistoolset.SubscriptionActivity;
import tk.elrirex.imageanalysistoolset.WebImageDetectorActivity;

public final class ActivityNavigator {

    public static void openHome(Context context) {

        Intent home = new Intent(context, HomeActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if HomeActivity is already in the task, the activities
        // above it are finished and the existing instance comes to the top, instead of a second
        // home screen being stacked.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(home);
    }

    public static void openElementDetector(Context context, Uri imagePath) {
        Intent intent = new Intent(context, ElementDetectorActivity.class);
        // The Uri is stored as a Parcelable extra, and a null imagePath is stored as a null extra,
        // so the receiving Activity has to cope with a missing image.
        intent.putExtra("imagePathExtra", imagePath);
        context.startActivity(intent);
    }

    public static void openSubscription(Context context) {
        Intent intent = new Intent(context, SubscriptionActivity.class);
        // This follows the same back-stack rule as openHome: an existing SubscriptionActivity is
        // reused and every activity above it is closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The licence the app's libraries are published under (Apache 2.0), in the browser.
     */
    public static void openLicense(Context context) {
        // This leaves the app for an external URL, and how that URL gets opened is decided inside
        // IntentHelper.openUrl.
        IntentHelper.openUrl(context, "https://www.apache.org/licenses/LICENSE-2.0");
    }

    public static void openWebImageDetector(Context context, Uri imagePath) {
        Intent intent = new Intent(context, WebImageDetectorActivity.class);
        intent.putExtra("imagePathExtra", imagePath);
        context.startActivity(intent);
    }

    public static void openLogoDetector(Context context, Uri imagePath) {
        Intent intent = new Intent(context, LogoDetectorActivity.class);
        intent.putExtra("imagePathExtra", imagePath);
        context.startActivity(intent);
    }

    public static void openLandmarkDetector(Context context, Uri imagePath) {
        Intent intent = new Intent(context, LandmarkDetectorActivity.class);
        intent.putExtra("imagePathExtra", imagePath);
        context.startActivity(intent);
    }

    public static void openOcr(Context context, Uri imagePath) {
        Intent intent = new Intent(context, OcrActivity.class);
        intent.putExtra("imagePathExtra", imagePath);
        context.startActivity(intent);
    }

    public static void openBarcodeDetector(Context context, Uri imagePath) {
        Intent intent = new Intent(context, BarcodeDetectorActivity.class);
        intent.putExtra("imagePathExtra", imagePath);
        context.startActivity(intent);
    }

    public static void openColorimeter(Context context, Uri imagePath) {
        Intent intent = new Intent(context, ColorimeterActivity.class);
        intent.putExtra("imagePathExtra", imagePath);
        context.startActivity(intent);
    }

    public static void openCensorshipMeter(Context context, Uri imagePath) {
        Intent intent = new Intent(context, CensorshipMeterActivity.class);
        intent.putExtra("imagePathExtra", imagePath);
        context.startActivity(intent);
    }

    public static void openExifInfo(Context context, Uri imagePath) {
        Intent intent = new Intent(context, ExifInfoActivity.class);
        intent.putExtra("imagePathExtra", imagePath);
        context.startActivity(intent);
    }
}
