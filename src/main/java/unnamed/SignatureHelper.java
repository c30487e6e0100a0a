package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.NonNull;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Utilities for finding a package's signature hash. */
public final class SignatureHelper {


  /**
   * Returns the lowercase hex SHA-1 of the package's first signature, or null if unavailable.
   *
   * @param packageManager the package manager
   * @param packageName name of the package whose signature will be returned
   */
  public static String getSignatureHash(@NonNull PackageManager packageManager,
                                        @NonNull String packageName) {
    PackageInfo packageInfo;
    try {
      // GET_SIGNATURES fills PackageInfo.signatures; without it the array is empty and the method
      // returns null.
      packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }

    // Every way of lacking a first signature yields null rather than an exception.
    if (packageInfo == null
            || packageInfo.signatures == null
            || packageInfo.signatures.length == 0
            || packageInfo.signatures[0] == null) {
      return null;
    }

    // Only the first signature is hashed, so with several signers the result reflects that one
    // alone.
    return sha1Hex(packageInfo.signatures[0]);
  }

  /**
   * Returns 40 lowercase hex characters (a 20-byte SHA-1), or null if SHA1 is not available.
   */
  private static String sha1Hex(Signature sig) {
    byte[] sigBytes = sig.toByteArray();
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
      byte[] digest = messageDigest.digest(sigBytes);
      return BaseEncoding.base16().lowerCase().encode(digest);
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

}
