package unnamed;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

public final class ExternalStorage {

    /**
     * Resolved once at class load; later storage changes are not reflected in folderPath.
     */
    public static String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    static String folderName = "ImageAnalysisToolset";
    static final String folderPath = externalRoot + File.separator
            + folderName + File.separator;
    static boolean mediaAvailable = false;
    static boolean mediaWritable = false;
    static String noMediaName = ".nomedia";

    /**
     * Silently does nothing when storage is not writable or the write fails.
     */
    private static synchronized void writeObject(String fileName, Serializable obj) {
        if (!updateMediaState())
            return;
        try {
            String targetPath = folderPath;
            ensureDirectory(targetPath, false);
            try (FileOutputStream fos = new FileOutputStream(targetPath + fileName);
                 ObjectOutputStream o = new ObjectOutputStream(
                         new BufferedOutputStream(fos))) {
                o.writeObject(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static synchronized void writeText(String fileName, String content) {
        writeText(fileName, "UTF-8", content);
    }

    /**
     * Overwrites any existing file of that name; the encoding name must be one Java supports,
     * otherwise the write is only logged.
     */
    public static synchronized void writeText(String fileName, String encoding, String content) {
        if (!updateMediaState())
            return;
        try {
            String targetPath = folderPath;
            ensureDirectory(targetPath, false);
            // Both streams are closed also when the encoding is unknown or the write fails.
            try (FileOutputStream fos = new FileOutputStream(targetPath + fileName);
                 OutputStreamWriter writer = new OutputStreamWriter(
                         new BufferedOutputStream(fos), encoding)) {
                writer.write(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A .nomedia file is created only when the folder is first made, keeping media scanners out of
     * it.
     */
    private static synchronized void ensureDirectory(String path, boolean isFile) {
        try {
            File fileEntry = new File(path);
            if (!fileEntry.exists()) {
                fileEntry.mkdirs();
                fileEntry = new File(fileEntry, noMediaName);
                try {
                    // The stream is opened only to create an empty file, and closed at once.
                    new FileOutputStream(fileEntry).close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when storage is mounted read-write, and records availability in the static
     * flags.
     */
    private static boolean updateMediaState() {
        boolean res = true;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) { // We can read and write the media
            mediaAvailable = mediaWritable = res = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { // We can only read the media
            mediaAvailable = true;
            mediaWritable = res = false;
        } else { // Something else is wrong. It may be one of many other states, but all we need to know is we can not access the media
            mediaWritable = res = false;
            mediaAvailable = res = false;
        }
        return res;
    }
}
