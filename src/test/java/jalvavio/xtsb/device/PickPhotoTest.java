/*
 * Tests PickPhotoWindow by acting out the apps it calls. photo builds a JPEG of a given size with
 * an optional EXIF orientation, and camera writes such a JPEG to the output URI named in the
 * capture request. The window hands its picture back as a file path in the capture result extra,
 * and capture reads that path out once the window has finished. Each test opens the window with or
 * without crop, answers its requests, and then checks either the size of the returned picture or
 * that no picture came back. The last test sends MainActivity2's and CommonWebViewActivity's web
 * file chooser through the window and checks the URI the page receives.
 */
package jalvavio.xtsb.device;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.home.main.CommonWebViewActivity;
import jalvavio.xtsb.functions.frame.home.main.MainActivity2;
import jalvavio.xtsb.functions.frame.util.PickPhotoWindow;

/** PickPhotoWindow with the host's camera, gallery and cropper answering, and the web file chooser using it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        Host.server();
    }

    @Before
    public void setUp() {
        // Resets the FileProvider roots kept on the host, so each test starts without those
        // registered by the test before it.
        Host.clearFileProviderRoots();
        // The window's copies go to the external cache directory, which needs mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    private PickPhotoWindow open(Intent intent) {
        return Robolectric.buildActivity(PickPhotoWindow.class, intent).setup().get();
    }

    private PickPhotoWindow open(boolean crop) {
        // crop decides whether a cropper request follows the picture.
        return open(new Intent(app, PickPhotoWindow.class).putExtra("crop", crop));
    }

    /** Writes a w×h JPEG, with the EXIF orientation a camera records unless it is 0. */
    private static void photo(OutputStream out, int w, int h, int orientation) throws IOException {
        // The JPEG is made in a temporary file first because ExifInterface edits a file path here,
        // not a stream.
        File f = File.createTempFile("photo", ".jpg");
        f.deleteOnExit();
        try (FileOutputStream o = new FileOutputStream(f)) {
            // A blank bitmap at quality 90. Only its size matters to the checks.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // Orientation 0 writes no tag, so the picture counts as upright.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        // Closes the stream it was given, so callers never close it themselves.
        try (OutputStream o = out) {
            o.write(java.nio.file.Files.readAllBytes(f.toPath()));
        }
    }

    /** Plays the camera app: the picture goes to the output the request names (none if w is 0). */
    private void camera(PickPhotoWindow window, int w, int h, int orientation) throws IOException {
        // Tapping the camera entry must start an image capture for a result.
        window.findViewById(R.id.tv_camera).performClick();
        Intent request = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A width of 0 leaves the output empty, which acts out a camera that saved nothing.
        if (w > 0) photo(app.getContentResolver().openOutputStream(output), w, h, orientation);
        // The camera answers RESULT_OK with no data, because the picture went to EXTRA_OUTPUT.
        shadowOf(window).receiveResult(request, Activity.RESULT_OK, null);
    }

    private static String capture(PickPhotoWindow window) {
        // Every successful path finishes the window with RESULT_OK and puts the picture path in
        // the capture extra.
        assertTrue(window.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        return shadowOf(window).getResultIntent().getStringExtra("capture");
    }

    private static void assertSize(String path, int w, int h) {
        Bitmap b = BitmapFactory.decodeFile(path);
        // Compared as one "WxH" string, so a failure shows both dimensions at once.
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void cameraPhotoComesBackAsUprightCopy() throws IOException {
        PickPhotoWindow window = open(false);
        // A 40x20 photo tagged ROTATE_90 must come back upright as 20x40, with width and height
        // swapped.
        camera(window, 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        assertSize(capture(window), 20, 40);
    }

    @Test
    public void cropRequestGoesOutAndItsOutputIsUsed() throws IOException {
        PickPhotoWindow window = open(true);
        camera(window, 60, 30, 0);
        // With crop on, the camera result leads to a crop request instead of finishing the window.
        Intent crop = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output is a file URI, so it is written through its path. Its 200x200 size
        // differs from the 60x30 photo, which shows the crop output is the one returned.
        photo(new FileOutputStream(output.getPath()), 200, 200, 0);
        shadowOf(window).receiveResult(crop, Activity.RESULT_OK, null);
        assertSize(capture(window), 200, 200);
    }

    @Test
    public void galleryPhotoComesBackAsCopy() throws IOException {
        PickPhotoWindow window = open(false);
        window.findViewById(R.id.tv_pp).performClick();
        Intent request = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.jpg");
        // Inserting into MediaStore gives a content URI, like the one a gallery app returns.
        Uri media = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        photo(app.getContentResolver().openOutputStream(media), 30, 50, 0);
        shadowOf(window).receiveResult(request, Activity.RESULT_OK, new Intent().setData(media));
        // No orientation was set, so the copy keeps the picture's 30x50 size.
        assertSize(capture(window), 30, 50);
    }

    @Test
    public void cancelledAnswersAndUnreadablePhotoGiveNoPicture() throws IOException {
        PickPhotoWindow window = open(false);
        window.findViewById(R.id.tv_camera).performClick();
        shadowOf(window).receiveResult(shadowOf(window).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled camera leaves the window open so that the user can choose again.
        assertFalse(window.isFinishing());
        // the camera wrote nothing: last pick's copy is not handed out again
        File last = new File(app.getExternalCacheDir(), "tmpCorrectImg.jpg");
        // A one-byte file at the window's copy path acts out a copy left over from an earlier
        // pick.
        java.nio.file.Files.write(last.toPath(), new byte[]{1});
        camera(window, 0, 0, 0);
        // With nothing written, the window still returns that path, but the old file must be gone,
        // so the earlier picture is never handed out again.
        assertEquals(last.getPath(), capture(window));
        assertFalse(last.exists());

        PickPhotoWindow cancelled = open(false);
        // The cancel entry ends the window with RESULT_CANCELED and no result intent.
        cancelled.findViewById(R.id.tv_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void webFileChooserGetsThePickedFile() throws IOException {
        // A one-element holder, so the lambda can store the chosen URIs.
        Uri[][] chosen = {null};
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        WebView tab = Host.webViews(main.getWindow().getDecorView()).get(0);
        // With null params, MainActivity2's chooser opens PickPhotoWindow for a result.
        shadowOf(tab).getWebChromeClient().onShowFileChooser(tab, v -> chosen[0] = v, null);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The window is built from the exact intent the page started.
        PickPhotoWindow window = open(request);
        camera(window, 40, 20, 0);
        Uri file = Uri.fromFile(new File(capture(window)));
        // The window's result intent goes back to MainActivity2 unchanged.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(window).getResultIntent());
        // The page must turn the capture path into a file URI and put it first in the array.
        assertEquals(file, chosen[0][0]);

        chosen[0] = null;
        CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class).setup().get();
        WebView web = Host.webViews(page.getWindow().getDecorView()).get(0);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> chosen[0] = v, null);
        request = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(PickPhotoWindow.class.getName(), request.getComponent().getClassName());
        // The first window's result is reused here, so the same file URI is expected.
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, shadowOf(window).getResultIntent());
        // Allows up to 5 seconds for this page to pass the choice on to the callback.
        assertTrue(Host.waitFor(() -> chosen[0] != null, 5000));
        assertEquals(file, chosen[0][0]);
    }
}
