package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * A file or folder of the app's storage or of a folder the user picked (DocumentFile).
 */
public final class StorageFile {
    private final DocumentFile file;

    private StorageFile(DocumentFile file) {
        this.file = file;
    }

    /** The folder behind a tree Uri from the system's folder picker. */
    public static StorageFile fromTreeUri(Context context, Uri treeUri) {
        DocumentFile folder = DocumentFile.fromTreeUri(context, treeUri);
        return folder == null ? null : new StorageFile(folder);
    }

    static StorageFile fromFile(File file) {
        return new StorageFile(DocumentFile.fromFile(file));
    }

    public StorageFile[] listFiles() {
        DocumentFile[] files = file.listFiles();
        StorageFile[] result = new StorageFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new StorageFile(files[i]);
        }
        return result;
    }

    /** The sub-folder of that name, or null. */
    public StorageFile findFolder(String name) {
        DocumentFile folder = file.findFile(name);
        return folder != null && folder.isDirectory() ? new StorageFile(folder) : null;
    }

    /** A new file in this folder, or null when it cannot be made. */
    public StorageFile createFile(String mimeType, String name) {
        DocumentFile created = file.createFile(mimeType, name);
        return created == null ? null : new StorageFile(created);
    }

    public boolean isRegularFile() {
        return file.isFile();
    }

    public String getMimeType() {
        return file.getType();
    }

    public String getName() {
        return file.getName();
    }

    public Uri getUri() {
        return file.getUri();
    }
}
