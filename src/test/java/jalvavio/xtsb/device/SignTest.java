/*
 * Opens Activity_Sign with the processid and token extras, draws a stroke on its LinePathView
 * using synthetic touch events, and checks what reaches the back end. open waits until the pad has
 * a width, so the touches land on a view that has been laid out. The tests cover a signature that
 * is saved and signed, an empty or cleared pad, and a sign request the server refuses.
 */
package jalvavio.xtsb.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import jalvavio.xtsb.Host;
import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.function.signature.Activity_Sign;
import jalvavio.xtsb.functions.frame.function.signature.LinePathView;
import stubs.server.BackEnd;

/** Signature pad: draw, save as PNG, upload, sign the process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignTest {
    private static BackEnd server;

    @BeforeClass
    public static void server() {
        server = Host.server();
    }

    /** As JSHook.doSign opens it. */
    private Activity_Sign open(String processid, String token) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_Sign.class)
                .putExtra("processid", processid).putExtra("token", token);
        Activity_Sign a = Robolectric.buildActivity(Activity_Sign.class, i).setup().get();
        assertTrue(Host.waitFor(() -> pad(a).getWidth() > 0, 5000));
        return a;
    }

    private static LinePathView pad(Activity_Sign a) {
        return a.findViewById(R.id.lpv);
    }

    private static void draw(LinePathView pad) {
        // Four points: DOWN at the first, UP at the last and MOVE in between, with event times of
        // 0, 20, 40 and 60 ms.
        float[][] points = {{40, 40}, {120, 90}, {200, 60}, {260, 120}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, points[i][0], points[i][1], 0));
        }
    }

    @Test
    public void drawnSignatureIsUploadedSignedAndCloses() {
        server.addUser("device-sign", "pw");
        Activity_Sign a = open("p-sign-1", server.issueToken("device-sign"));
        draw(pad(a));
        // getTouched is true once a stroke has been drawn.
        assertTrue(pad(a).getTouched());
        a.findViewById(R.id.tv_ok).performClick();
        assertTrue(Host.waitFor(() -> a.isFinishing(), 10000));
        // server.sign returns the id of the file attached to the process, and that stored file
        // must be a PNG.
        BackEnd.Stored png = server.file(server.sign("p-sign-1"));
        assertEquals("image/png", png.realtype);
    }

    @Test
    public void noDrawingOrClearedPadSendsNothing() {
        Activity_Sign a = open("p-sign-2", "t");
        // The upload count taken now makes any upload from this test show up as a change.
        int uploads = server.uploads().size();
        View ok = a.findViewById(R.id.tv_ok);
        ok.performClick();
        assertEquals("您没有签名", ShadowToast.getTextOfLatestToast());
        draw(pad(a));
        // The cancel button clears the pad, and getTouched goes back to false.
        a.findViewById(R.id.btn_cancle).performClick();
        assertFalse(pad(a).getTouched());
        // Cleared so that the second message can't just be the first toast read again.
        ShadowToast.reset();
        ok.performClick();
        assertEquals("您没有签名", ShadowToast.getTextOfLatestToast());
        // No upload may reach the server within half a second, and the pad stays open.
        assertFalse(Host.waitFor(() -> server.uploads().size() != uploads, 500));
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedSignKeepsThePadOpen() {
        // The server does not know this token, so it refuses the sign request.
        Activity_Sign a = open("p-sign-3", "no-such-token");
        draw(pad(a));
        a.findViewById(R.id.tv_ok).performClick();
        // Waits until a request naming this process has reached the server, so the refusal has
        // already happened before the checks below.
        assertTrue(Host.waitFor(() -> server.requests().stream()
                .anyMatch(r -> "p-sign-3".equals(r.params.get("processid"))), 10000));
        // The pad must still be open one second later, and no signature is recorded for the
        // process.
        assertFalse(Host.waitFor(a::isFinishing, 1000));
        assertNull(server.sign("p-sign-3"));
    }
}
