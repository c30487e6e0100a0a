/*
 * Drives the batch screen end to end under Robolectric. Each test writes PNG or plain files into a
 * temporary folder named holiday. runBatch then opens the screen in a numeric mode, answers its
 * folder-picker request with a tree Uri on FolderProvider's authority, and idles the main looper
 * until the result list shows. FolderProvider serves that folder through queries, file opens and
 * document creation, so the screen reads the images and writes its report into the directory the
 * test inspects. setUp must run first, because it points the provider's static dir at the new
 * folder and registers the provider.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.TranslationServer;
import unnamed.PrefsHelper;

/**
 * The batch screen over a folder the test fills, picked through a stand-in of the system's folder
 * picker and its documents provider.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchActivityTest {
    /**
     * Authority under which setUp registers FolderProvider and from which runBatch builds the
     * picked tree Uri; the two must match for the screen's queries to reach the provider.
     */
    private static final String AUTHORITY = "tk.elrirex.imageanalysistoolset.test.documents";

    /**
     * JUnit makes a new temporary folder for each test and deletes it afterwards, so files written
     * by one test never reach the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File folder;

    /**
     * The documents provider behind the picked folder, answering the document Uris of one tree whose
     * root document "root" is the folder.
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; setUp assigns it before
         * registering, and every query and open resolves names against it.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns are the caller's projection, so add() on a RowBuilder skips any named
            // column the caller did not ask for.
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A children Uri lists every file name in dir, each as its own document id; any other
            // Uri yields one row for its own id, so asking about the root gives a single row for
            // "root".
            for (String name : uri.getLastPathSegment().equals("children") ? dir.list() : new String[]{id}) {
                // The id "root" stands for dir itself, which is how the report can name the folder
                // holiday; any other id is a file name directly inside dir.
                File file = name.equals("root") ? dir : new File(dir, name);
                // The MIME type is guessed from the name alone, so a.png gives image/png and
                // notes.txt gives text/plain; directories get the DocumentsContract directory
                // type, and the write and create flags let the screen add its report to the tree.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, name).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                                : URLConnection.guessContentTypeFromName(name))
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The document id is the file name, so id report.txt opens holiday/report.txt;
            // parseMode turns the caller's mode string, such as "w", into open flags.
            return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        /** DocumentsContract.createDocument: the new document's id is its name. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is asked for, the reply is a Uri under the caller's tree whose id is
            // the requested display name, so a created document is later opened in openFile as a
            // file of that name in dir.
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
                    extras.getParcelable(DocumentsContract.EXTRA_URI), extras.getString(Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Lets java.awt create and draw BufferedImages with no display attached, which picture and
        // image rely on.
        System.setProperty("java.awt.headless", "true");
        // The name matters: the root document's display name is this folder's name, and the first
        // test expects holiday in the saved report.
        folder = temp.newFolder("holiday");
        FolderProvider.dir = folder;
        // Registers the provider under AUTHORITY so that resolver calls on the picked tree Uri
        // reach it.
        Robolectric.buildContentProvider(FolderProvider.class).create(AUTHORITY);
        // Granted before any screen starts, so the screen sees this permission as already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the screen in a mode, picks the folder with its round button and waits for the end. */
    private BatchActivity runBatch(int mode) throws InterruptedException {
        // The mode goes in as the batchModeExtra int, and setup() takes the activity through
        // create, start and resume.
        BatchActivity activity = Robolectric.buildActivity(BatchActivity.class,
                new Intent().putExtra("batchModeExtra", mode)).setup().get();
        // Idling first lets work posted during start-up finish before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.fab).performClick();
        // The click must have started the folder picker for a result, and the picker's intent is
        // needed to send the answer back.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The answer is the tree Uri of the provider's root document with read and write grant
        // flags, as a folder picker returns it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        ListView list = activity.findViewById(R.id.resultList);
        // The batch runs off the main thread, so each pass sleeps 25 ms and then idles the main
        // looper to run posted results. The loop gives up after 2400 passes, about 60 seconds; the
        // progress-bar check below then decides whether the batch finished.
        for (int i = 0; i < 2400 && list.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.batchMainProgressBar).getVisibility());
        return activity;
    }

    private static String status(BatchActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    private static String row(BatchActivity activity, int position) {
        // Rows are read as Strings, so the adapter is expected to hold one plain string per file.
        return (String) ((ListView) activity.findViewById(R.id.resultList)).getAdapter().getItem(position);
    }

    private void image(String name, BufferedImage image) throws IOException {
        // The files go straight to disk as PNG; the screen sees them only through FolderProvider.
        ImageIO.write(image, "png", new File(folder, name));
    }

    /** White picture with a coloured square and circle and, when given, a line of black text. */
    private static BufferedImage picture(String text) {
        // 640 by 320 RGB, painted white first so that pixels not drawn on are white rather than
        // black.
        BufferedImage image = new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 320);
        if (text != null) {
            g.setColor(Color.BLACK);
            // 48 point sans-serif, drawn from x 20 with its baseline at y 100.
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
            g.drawString(text, 20, 100);
        } else {
            // With no text, the picture holds two separate shapes: a 200 px red square at (60, 60)
            // and a blue circle 180 px across at (380, 80).
            g.setColor(Color.RED);
            g.fillRect(60, 60, 200, 200);
            g.setColor(Color.BLUE);
            g.fillOval(380, 80, 180, 180);
        }
        g.dispose();
        return image;
    }

    private void notes() throws IOException {
        // A file that is not an image, placed beside the pictures.
        Files.write(new File(folder, "notes.txt").toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void labelsWithNoCustomModelFallBackAndTheReportIsSavedAndShared() throws Exception {
        image("a.png", picture(null));
        image("b.png", picture(null));
        notes();
        BatchActivity activity = runBatch(6);

        // The first dialog shown is the custom-model notice; its message only has to contain that
        // string.
        Dialog info = ShadowDialog.getShownDialogs().get(0);
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString()
                .contains(activity.getString(R.string.custom_model_info)));
        // Two PNGs with notes.txt beside them: the status is expected to be batch_done formatted
        // with 2 and 0.
        assertEquals(activity.getString(R.string.batch_done, 2, 0), status(activity));
        // A row is the file name, a newline, then bracketed entries holding a percentage; the row
        // is also the failure message.
        assertTrue(row(activity, 0), row(activity, 0).startsWith("a.png\n[") && row(activity, 0).contains("%] "));

        shadowOf(activity).clickMenuItem(R.id.toFile);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(nameDialog).getView()).getChildAt(1)).setText("report");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the save finish, and the file is then expected as report.txt in the folder.
        shadowOf(Looper.getMainLooper()).idle();
        String saved = new String(Files.readAllBytes(new File(folder, "report.txt").toPath()), StandardCharsets.UTF_8);
        // The report has the folder's display name on a line of its own and a line for each image.
        assertTrue(saved, saved.contains("holiday\n") && saved.contains(": a.png") && saved.contains(": b.png"));

        shadowOf(activity).clickMenuItem(R.id.toClipboard);
        // Sharing starts a chooser; the text sits in the wrapped intent's EXTRA_TEXT and must
        // equal the saved report exactly.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(saved, shared.getStringExtra(Intent.EXTRA_TEXT));

        // another mode resets the screen
        activity.modeSpinner.setSelection(0);
        // Idling lets the spinner's selection listener run before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.select_folder), status(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.resultList).getVisibility());

        // Shrinking the size to 10 by 10 first makes the reset visible.
        PrefsHelper.setMaxImageSize(activity, 10, 10);
        shadowOf(activity).clickMenuItem(R.id.reset_settings);
        // The reset finishes asynchronously, so the test waits for the width to change before
        // checking that it is back to 1024.
        ToolSteps.await(() -> PrefsHelper.getMaxImageWidth(activity) != 10);
        assertEquals(1024, PrefsHelper.getMaxImageWidth(activity));
    }

    @Test
    public void objectsWithNoCustomModelFallBackToTheBuiltInDetector() throws Exception {
        image("a.png", picture(null));
        BatchActivity activity = runBatch(7);
        assertEquals(activity.getString(R.string.batch_done, 1, 0), status(activity));
        // Entries are numbered from 1; the two-shape picture is expected to give at least entries
        // 1 and 2.
        assertTrue(row(activity, 0), row(activity, 0).startsWith("a.png\n1: [") && row(activity, 0).contains("2: ["));
    }

    @Test
    public void textAndBarcodesAreReadFromEachImage() throws Exception {
        image("sign.png", picture("the house is red"));
        BatchActivity text = runBatch(2);
        // Text rows are checked exactly: the file name, a newline, then the recognised text.
        assertEquals("sign.png\nthe house is red", row(text, 0));

        // A 300 by 300 QR code for batch-42, copied pixel by pixel into black modules on white.
        BitMatrix matrix = new QRCodeWriter().encode("batch-42", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage code = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) code.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        // Deleting sign.png leaves code.png alone in the folder, so row 0 is the barcode's row.
        new File(folder, "sign.png").delete();
        image("code.png", code);
        BatchActivity barcodes = runBatch(4);
        assertEquals("code.png\nbatch-42", row(barcodes, 0));
    }

    @Test
    public void facesAreCountedWithTheirExpressions() throws Exception {
        image("a.png", picture(null));
        BatchActivity activity = runBatch(3);
        assertTrue(row(activity, 0), row(activity, 0).startsWith("a.png\nFace 1: smiling"));
    }

    @Test
    public void theTextReadInTheImageIsTranslatedIntoTheLanguageChosenInSettings() throws Exception {
        image("sign.png", picture("the house is red"));
        // try-with-resources closes the server before the finally block clears the property, so
        // later tests do not see the address.
        try (TranslationServer server = new TranslationServer()) {
            // The screen takes its translation address from this property.
            System.setProperty("translate.url", server.url());
            BatchActivity first = Robolectric.buildActivity(BatchActivity.class).setup().get();
            // This menu item opens the detection settings dialog, and the target-language spinner
            // is the last child of its form.
            shadowOf(first).clickMenuItem(R.id.reset_detection);
            androidx.appcompat.app.AlertDialog settings = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ViewGroup form = (ViewGroup) ((ViewGroup) settings.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            ((Spinner) form.getChildAt(form.getChildCount() - 1)).setSelection(2);     // Spanish
            // The choice is saved through the first activity and read by the new activity that
            // runBatch builds.
            settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            BatchActivity activity = runBatch(5);
            assertEquals(activity.getString(R.string.batch_done, 1, 0), status(activity));
            // A translated row holds the translation, a line of 32 dashes, the translated_text
            // label and then the original text, with blank lines between them.
            assertEquals("sign.png\nLa casa es roja\n\n--------------------------------\n"
                    + activity.getString(R.string.translated_text) + "\n\nthe house is red", row(activity, 0));
        } finally {
            System.clearProperty("translate.url");
        }
    }

    @Test
    public void whenNoFileIsAnImageAllFail() throws Exception {
        notes();
        // Only a PDF header, so this file is not an image either.
        Files.write(new File(folder, "scan.pdf").toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        BatchActivity activity = runBatch(0);
        // Both non-image files land on the second count of batch_done, and neither adds a row.
        assertEquals(activity.getString(R.string.batch_done, 0, 2), status(activity));
        assertEquals(0, ((ListView) activity.findViewById(R.id.resultList)).getAdapter().getCount());
    }

    @Test
    public void anEmptyFolderIsToldAndEndsTheBatch() throws Exception {
        // With no files at all, the screen shows the batch_no_files toast and still ends on
        // batch_done formatted with 0 and 0.
        BatchActivity activity = runBatch(0);
        assertEquals(activity.getString(R.string.batch_no_files), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.batch_done, 0, 0), status(activity));
    }
}
