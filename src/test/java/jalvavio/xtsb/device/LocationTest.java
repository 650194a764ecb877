/*
 * Drives the location features under Robolectric. Each test feeds the shadowed system
 * LocationManager a GPS fix through fix, runs one of the app's location entry points, and reads
 * what reached the back end through uploaded. setUp does four things before every test: it
 * registers a user, stores that user's token where the app picks it up, grants the camera,
 * location and storage permissions, and mounts external storage with the GPS provider enabled. So
 * every test starts with GPS on unless it switches GPS off itself. The server is shared by the
 * whole class, which is why uploads are matched by this test's token.
 */
package jalvavio.xtsb.device;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;
import android.provider.MediaStore;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.functions.frame.function.positionReport.Activity_FaceIdent;
import jalvavio.xtsb.functions.frame.function.positionReport.FaceIdentLogic;
import jalvavio.xtsb.functions.frame.systemService.loaction.service.LocationService;
import jalvavio.xtsb.functions.frame.util.FileUtils;
import jalvavio.xtsb.functions.frame.util.SimpleStore;
import jalvavio.xtsb.functions.frame.util.location.LocationManager;
import jalvavio.xtsb.functions.frame.util.location.inteface.MyLocationListener;
import stubs.server.BackEnd;

/** Location service and position report, against the Baidu stand-in reading the device's location. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {
    /**
     * Filled once in server() and never reset here, so records left by earlier tests stay on it.
     */
    private static BackEnd server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written with its full name because the short name LocationManager is the app's own class,
     * imported above.
     */
    private android.location.LocationManager lm;
    /**
     * Issued again in every setUp, so it tells this test's uploads apart from the ones already on
     * the shared server.
     */
    private String token;

    @BeforeClass
    public static void server() {
        server = Host.server();
    }

    @Before
    public void setUp() {
        server.addUser("device-loc", "pw");
        token = server.issueToken("device-loc");
        // The positions the test expects carry this same token, so the code under test has to read
        // it from this store.
        SimpleStore.putData("token", token);
        Host.grant(CAMERA, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        lm = (android.location.LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // GPS starts enabled, and gpsOffGivesToastAndNoService turns it off to reach the other
        // branch.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    }

    /** The device's GPS has a fix here. */
    private void fix(double latitude) {
        // Only the latitude changes between tests. The longitude stays at 114.25, and the time is
        // set to now so the fix is current.
        Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(114.25);
        l.setTime(System.currentTimeMillis());
        // The shadowed manager passes this fix on to the listeners registered with it and keeps it
        // as the latest location.
        shadowOf(lm).simulateLocation(l);
    }

    private List<Map<String, String>> uploaded() {
        // For example, a position stored under an earlier test's token is filtered out, so size()
        // counts only this test's uploads.
        return server.locations().stream().filter(p -> token.equals(p.get("token"))).collect(Collectors.toList());
    }

    @Test
    public void locationServiceUploadsEachPositionUntilStopped() {
        Activity starter = Robolectric.buildActivity(Activity.class).setup().get();
        fix(30.5);
        boolean[] done = {false};
        // The assertion on the next line reads done with no looper idling in between, so this
        // callback must run before startLocationService returns.
        LocationManager.startLocationService(starter, () -> done[0] = true);
        assertTrue(done[0]);
        // Robolectric only records that the service was started and does not run it. The test
        // therefore builds the service from the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started)
                .create().startCommand(0, 1);
        // The service must run in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The upload happens off the test thread, so this polls for up to 10 seconds until exactly
        // one position is there.
        assertTrue(Host.waitFor(() -> uploaded().size() == 1, 10000));
        // Coordinates arrive as strings: "30.5" from the fix above and "114.25" from fix's fixed
        // longitude.
        assertEquals("30.5", uploaded().get(0).get("latitude"));
        assertEquals("114.25", uploaded().get(0).get("longitude"));

        service.destroy();
        fix(30.6);
        // After destroy, a new fix at 30.6 must not cause a second upload within half a second.
        assertFalse(Host.waitFor(() -> uploaded().size() > 1, 500));
    }

    @Test
    public void gpsOffGivesToastAndNoService() {
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        LocationManager.startLocationService(Robolectric.buildActivity(Activity.class).setup().get(), () -> { });
        // The toast is posted through the main looper, so the looper is run empty before the toast
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("需要开启GPS开关哦", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void positionReportTakesFaceLocatesReportsAndCloses() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The permissions were granted in setUp, so opening the face check goes ahead at once with
        // the Camera extra set to 1.
        FaceIdentLogic.openFaceIdent(page);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("Camera", 0));
        ActivityController<Activity_FaceIdent> c = Robolectric.buildActivity(Activity_FaceIdent.class, open).setup();
        // When it is set up, the face activity at once asks the camera app for a picture.
        Intent capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        fix(31.5);
        Bitmap face = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        // The fix is in place before the camera answers, and the bitmap in the data extra serves
        // as the face picture.
        shadowOf(c.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", face));
        // The activity closes itself after reporting, and the toast checked next is the success
        // message.
        assertTrue(Host.waitFor(() -> c.get().isFinishing(), 10000));
        assertEquals("位置上报成功", ShadowToast.getTextOfLatestToast());
        assertEquals("31.5", uploaded().get(0).get("latitude"));
        // The face image must have been written to a file that is not empty.
        assertTrue(FileUtils.getFaceImg().length() > 0);
        c.destroy();
    }

    @Test
    public void positionReportWithoutPhotoOrFixReportsNothing() {
        // refused camera: closes at once
        ActivityController<Activity_FaceIdent> c = Robolectric.buildActivity(Activity_FaceIdent.class).setup();
        // Cancelling the camera ends the activity at once, without trying to locate.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(c.get().isFinishing());
        c.destroy();
        // no fix: says so and closes
        c = Robolectric.buildActivity(Activity_FaceIdent.class).setup();
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // c is reassigned above, so the lambda captures this final copy instead.
        ActivityController<Activity_FaceIdent> last = c;
        assertTrue(Host.waitFor(() -> last.get().isFinishing(), 5000));
        assertEquals("定位失败，请检查定位是否开启", ShadowToast.getTextOfLatestToast());
        c.destroy();
        // Neither case may upload a position under this test's token.
        assertTrue(uploaded().isEmpty());
    }

    @Test
    public void receiversThatStopInTheirCallbackAllGetTheFix() {
        fix(30.7);
        List<BDLocation> got = new ArrayList<>();
        // Two listeners use the same option, and each one stops itself inside its own callback
        // after the first fix.
        for (int i = 0; i < 2; i++) {
            LocationManager.startLocation(LocationManager.getOption2(), new MyLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    got.add(location);
                    LocationManager.stopLocation(this); // one fix is enough
                }
            });
        }
        // Both must get the fix, so one listener stopping while a fix is being delivered must not
        // keep the fix from the other.
        assertTrue(Host.waitFor(() -> got.size() == 2, 5000));
    }
}
