/*
 * Static helpers that hand user actions to other apps through intents, such as sharing, mail,
 * store pages, the browser and web search, and that read device state or save text to a file.
 * sendFeedbackEmail builds its subject from getDeviceInfo, which joins getAppVersion, getOsRelease
 * and getSdkVersion, then passes it to sendEmail. openUrl and webSearch fall back to
 * copyToClipboard plus an error dialog when no activity can take the intent. hasNetworkConnection
 * reduces the codes from getNetworkType to a boolean. The class keeps no state, so the methods can
 * be called in any order.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class IntentHelper {

  /** Returns the string reversed, with "@" replaced by "_" and "devteam" by "x". */
  public static String reverseString(String string) {
    // The reversal happens before the replacements, so they apply to the reversed text:
    // "maetved@c" becomes "c@devteam", then "c_devteam", then "c_x".
    return new StringBuilder(string).reverse().toString().replace("@", "_").replace("devteam", "x");
  }

  public static void shareApp(Context context) {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
    // The store link uses a fixed package id, not context.getPackageName(), so it does not change
    // with the installed package.
    sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            "http://play.google.com/store/apps/details?id="
                    + "com.example.imagetools");
    sendIntent.setType("text/plain");
    // Wrapping the intent in createChooser makes the system show the app picker every time, with
    // share_txt as its title.
    context
            .startActivity(Intent.createChooser(sendIntent, "" + context.getResources().getString(R.string.share_txt)));
  }

  /**
   * Lint is silenced for the ClipData branch, which only runs when the version check allows it.
   */
  @SuppressLint("NewApi")
  public static void copyToClipboard(Context context, String string) {
    // Before Honeycomb only the text-only ClipboardManager exists. Later versions store a ClipData
    // labelled "Copied Text". Both branches then show the same Dialogs.showStartupDialog.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      ((android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
              .setText(string);
      Dialogs.showStartupDialog(context);
    } else {
      ((android.content.ClipboardManager) context
              .getSystemService(Context.CLIPBOARD_SERVICE))
              .setPrimaryClip(android.content.ClipData.newPlainText("Copied Text", string));
      Dialogs.showStartupDialog(context);
    }
  }

  private static void saveResultFile(Context context, String charsetName, String text) {
    // HH is the 24-hour clock, so times twelve hours apart give different names.
    SimpleDateFormat s = new SimpleDateFormat("ddMMyyyyHHmmss");
    // The name packs day, month, four-digit year, hour, minute and second with no separators. Two
    // saves in the same second get the same name.
    String format = s.format(new Date());
    ExternalStorage.writeText("iat_result_" + format + ".txt", charsetName, text);
    // This dialog is shown as soon as writeText returns, whatever that call did.
    Dialogs.showMessageDialog(context,
            context.getResources().getString(R.string.file_saved),
            context.getResources().getString(R.string.new_file_format));
  }

  private static void sendEmail(Context context, String message, String emailAddress,
                                String subject, String body) {
    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The address is the URI's
    // scheme-specific part, and message becomes the chooser title.
    Intent intent =
            new Intent(android.content.Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", emailAddress, null));
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
    context.startActivity(Intent.createChooser(intent, message));


  }

  /** Returns true if the hosts file contains entries for ad servers. */
  public static boolean isAdHostBlocked() {
    boolean result = false;
    String hostsPath = "/etc/hosts";
    // The reader is closed on every path.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(hostsPath)))) {
      String currentLine;
      while ((currentLine = reader.readLine()) != null) {
        // This is a plain substring test on each line, so commented-out lines match too. The first
        // match ends the loop.
        if (currentLine.contains("admob") || currentLine.contains("googleads")) {
          result = true;
          break;
        }
      }

    } catch (RuntimeException rue) {
      rue.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }


    return result;
  }

  private static String getOsRelease() {
    return android.os.Build.VERSION.RELEASE;
  }

  public static void sendFeedbackEmail(Context context) {
    String message = context.getResources().getString(R.string.options_send_feedback);
    String subject = context.getResources().getString(R.string.email_subject);
    String deviceData = getDeviceInfo(context);
    String subjectLine = subject + " " + deviceData;
    // The subject reads "<email_subject> v: <versionName> SR <versionCode> OS: <release> SDK:
    // <int>", and the body is empty.
    sendEmail(context, message, "devteam@mail.example", subjectLine, "");

  }

  public static void saveResultFileUtf8(Context context, String text) {
    saveResultFile(context, "UTF-8", text);
  }

  private static String getSdkVersion() {
    // The int SDK level is turned into a String by concatenation.
    return android.os.Build.VERSION.SDK_INT + "";
  }

  public static void openMarketSearch(Context context, String query) {
    // Without a store app the tap is only logged, so it cannot crash the app.
    try {
      // The "pub:" prefix makes the store search by publisher name.
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
              .parse("market://search?q=pub:" + query)));
    } catch (ActivityNotFoundException anfe) {
      anfe.printStackTrace();
    }
  }

  /** Checks whether a network connection is available. */
  @SuppressWarnings("deprecation")
  public static boolean hasNetworkConnection(Context context) {
    //noinspection deprecation
    return (getNetworkType(context) > 0);
  }

  private static String getAppVersion(Context context) {
    String appVersion = "";
    try {
      // The result reads "<versionName> SR <versionCode>". If the package lookup fails it stays
      // "", and the device info then shows "v:  OS: ...".
      appVersion =
              context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                      + " SR "
                      + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return appVersion;
  }

  public static void openUrl(Context context, String url) {
    try {
      if (!(url.contains("http://") || url.contains("https://"))) {
        // Assume scheme is http.
        url = "http://" + url;
      }
      // A null url makes contains throw NullPointerException, which is not caught here.
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException anfe) {
      // url was already reassigned, so the prefixed address is copied. copyToClipboard shows its
      // own dialog before the error message.
      copyToClipboard(context, url);
      Dialogs.showCancelableMessage(context,
              context.getResources().getString(R.string.error),
              context.getResources().getString(R.string.new_browser));
      anfe.printStackTrace();
    }
  }

  private static String getDeviceInfo(Context context) {
    String appVersion = getAppVersion(context);
    String osVersion = getOsRelease();
    String sdkVersion = getSdkVersion();
    // For example: "v: <versionName> SR <versionCode> OS: <release> SDK: <sdk>".
    return "v: " + appVersion + " OS: " + osVersion + " SDK: " + sdkVersion;
  }

  public static void webSearch(Context context, String query) {
    try {
      // ACTION_WEB_SEARCH carries the query in SearchManager.QUERY. Without a handler, the query
      // is copied and the web_search_client message is shown.
      Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
      intent.putExtra(SearchManager.QUERY, query);
      context.startActivity(intent);
    } catch (ActivityNotFoundException anfe) {
      copyToClipboard(context, query);
      Dialogs.showCancelableMessage(context,
              context.getResources().getString(R.string.error),
              context.getResources().getString(R.string.web_search_client));
      anfe.printStackTrace();
    }
  }

  @SuppressWarnings("deprecation")
  private static int getNetworkType(Context context) {
    //noinspection deprecation
    int result = -1;
    // The codes are -1 when there is no context, no manager, no active network or no connection; 2
    // for mobile; 3 for Wi-Fi; and 1 for any other connected type. hasNetworkConnection only tests
    // for a value above 0.
    if (context != null) {
      ConnectivityManager cm =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
          switch (info.getType()) {
            case android.net.ConnectivityManager.TYPE_MOBILE:
              result = 2;
              break;
            case android.net.ConnectivityManager.TYPE_WIFI:
              result = 3;
              break;
            default:
              result = 1;
              break;
          }

        }
      }
    }
    return result;
  }

  /** The image analysis tools are this app: its home screen. */
  public static void openImageAnalysis(Context context) {
    ActivityNavigator.openHome(context);
  }

  /** The vectorize app's market page; its id is a placeholder, as in shareApp. */
  public static void openVectorize(Context context) {
    openMarketDetails(context, "com.example.vectorize");
  }

  private static void openMarketDetails(Context context, String details) {
    // Without a store app the tap is only logged, so it cannot crash the app.
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
              + details)));
    } catch (ActivityNotFoundException anfe) {
      anfe.printStackTrace();
    }
  }

  public static void shareText(Context context, String text) {
    // This follows shareApp but sends the caller's text in place of the store link.
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    sendIntent.setType("text/plain");
    context.startActivity(Intent.createChooser(sendIntent, ""
            + context.getResources().getString(R.string.share_txt)));
  }

}
