/*
 * Tests code binding through ScanCodeActivity, opened by the page's Android.scan. Codes are fed in
 * two ways: as PNG images picked from the gallery, or as NV21 preview frames pushed into the
 * shadow camera. Each test registers codes with the fake api, waits for a result dialog whose text
 * is found by walking dialog view trees, and then checks the api's request log, the stored binding
 * and the JavaScript calls or activities that follow. started(..) consumes intents from the
 * application's start queue, so each started intent can be found only once.
 */
package com.pridato.home.ble;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.hilink.HilinkActivity;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QR binding: Android.scan opens ScanCodeActivity, which reads a picked image or the camera and binds.
 * Default (legacy) graphics: Bitmap.compress and BitmapFactory write and read real PNGs through ImageIO.
 */
public class ScanCodeActivityTest extends AppTestCase {

    private static final String DID = "AA:BB:CC:DD:EE:01";

    /**
     * The device record a share code resolves to; its did and client_type reappear in the
     * device/add request that binding sends.
     */
    private static JsonObject device() {
        JsonObject d = new JsonObject();
        d.addProperty("did", DID);
        d.addProperty("name", "台灯");
        d.addProperty("client_type", "lamp");
        return d;
    }

    /** The page's Android.scan, and the screen it starts. */
    private ScanCodeActivity openScan() {
        // Camera permission is granted before scan is called, then the intent that scan started is
        // built into a fully set-up activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        android.scan("");
        Intent intent = started(ScanCodeActivity.class);
        assertNotNull(intent);
        return Robolectric.buildActivity(ScanCodeActivity.class, intent).setup().get();
    }

    /**
     * Drains the application's queue of started activities until one of cls appears, discarding
     * the others on the way; returns null once the queue is empty.
     */
    private static Intent started(Class<?> cls) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) return next;
        }
        return null;
    }

    private static BitMatrix qr(String text) throws WriterException {
        // A 240 by 240 QR matrix, which frame(..) scales into the preview and png(..) draws pixel
        // for pixel.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    }

    /** A picture of the code, saved as PNG. */
    private static File png(BitMatrix m) throws IOException {
        // Each matrix cell becomes one pixel, black where set and white otherwise, so a matrix
        // with no cells set gives a blank white picture.
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        // Written to the app's cache dir, where the activity can open it through a file Uri.
        File f = File.createTempFile("code", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** "Select photo", and the gallery answers with uri. */
    private static void pick(ScanCodeActivity scan, Uri uri) {
        // The click must start an ACTION_PICK request for a result; the test then answers that
        // request as the gallery would, with RESULT_OK and uri as its data.
        scan.findViewById(R.id.select_photo_btn).performClick();
        Intent request = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(scan).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The camera hands one NV21 preview frame showing the code on white. */
    private static void frame(Camera camera, BitMatrix code) {
        // An NV21 frame is a luma plane of width times height bytes followed by a chroma plane
        // half that size. For a 640 by 480 preview that is 307200 plus 153600, or 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma is set to 0xff (white) and chroma to 0x80 (no colour), so only the code's dark
        // cells differ from the background.
        Arrays.fill(nv21, (byte) 0xff);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 0x80);
        // Scale fits the code into at most half the shorter side. For a 640 by 480 preview and a
        // 240 cell QR: 480 / 2 / 240 = 1, left = (640 - 240) / 2 = 200, top = (480 - 240) / 2 =
        // 120. A code larger than half the shorter side gives scale 0, so the loops never run and
        // the frame stays blank.
        int scale = Math.min(size.width, size.height) / 2 / Math.max(code.getWidth(), code.getHeight());
        int left = (size.width - code.getWidth() * scale) / 2;
        int top = (size.height - code.getHeight() * scale) / 2;
        for (int y = 0; y < code.getHeight() * scale; y++) {
            for (int x = 0; x < code.getWidth() * scale; x++) {
                if (code.get(x / scale, y / scale)) nv21[(top + y) * size.width + left + x] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static boolean dialogShown(int resId) {
        // Matches the resource text against every dialog shown so far, not only the latest one.
        String text = RuntimeEnvironment.getApplication().getString(resId);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (hasText(d.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    private static boolean hasText(View v, String text) {
        // contentEquals compares against any CharSequence, including styled text. The search is
        // depth first through every child group.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void assertBoundToUser() {
        // The fake api's record of the device must carry the uid stored as the signed-in user.
        assertEquals(PreferencesUtil.load("userid"), api.device(DID).get("uid").getAsString());
    }

    @Test
    public void pickedShareCodeBindsAndThePageReloadsItsList() throws Exception {
        startApp();
        api.addShareCode("S-1001", device());
        ScanCodeActivity scan = openScan();
        // the gallery answers with a content Uri that MediaStore gives no file path for
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(scan.getContentResolver()).registerInputStream(uri, new FileInputStream(png(qr("S-1001"))));
        // Only JavaScript calls made after this point are checked below.
        int before = jsCalls().size();
        pick(scan, uri);

        waitFor(() -> dialogShown(R.string.bind_success));
        assertTrue(api.requests().contains("POST share/add {\"code\":\"S-1001\"}"));
        assertBoundToUser();
        // Advances the main looper clock by 1.5 s so that work posted with a delay runs before the
        // started activity and JS calls are checked.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNotNull(started(Main2Activity.class));
        List<String> calls = jsCalls().subList(before, jsCalls().size());
        assertTrue(calls.toString(), calls.contains("javascript:webjs.getList()"));
        assertTrue(calls.contains("javascript:deviceConfigureWifiSuccess('')"));
    }

    @Test
    public void bindDeviceLinkParsesTheAuthCodeThenAddsTheDevice() throws Exception {
        startApp();
        api.addShareCode("A-77", device());
        ScanCodeActivity scan = openScan();

        pick(scan, Uri.fromFile(png(qr("https://h5.example/binddevice?authcode=NOPE"))));
        waitFor(() -> dialogShown(R.string.bind_fail));
        // Request log entries read "method path body"; a GET has no body, so its entry ends with a
        // space.
        assertTrue(api.requests().contains("GET didAuth/parseCode?authcode=NOPE "));

        pick(scan, Uri.fromFile(png(qr("https://h5.example/binddevice?authcode=A-77"))));
        waitFor(() -> dialogShown(R.string.bind_success));
        List<String> requests = api.requests();
        int parse = requests.indexOf("GET didAuth/parseCode?authcode=A-77 ");
        // parse > 0 requires the entry to exist and not be first; the next entry must be the
        // device/add built from the parsed device.
        assertTrue(requests.toString(), parse > 0);
        assertTrue(requests.get(parse + 1).startsWith("POST device/add {\"did\":\"" + DID + "\",\"client_type\":\"lamp\""));
        assertBoundToUser();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertTrue(jsCalls().contains("javascript:webjs.getList()"));
    }

    @Test
    public void unreadableImageShowsTheErrorAndTheCameraReadsAgain() throws Exception {
        startApp();
        api.addShareCode("S-2002", device());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 so the page has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        ScanCodeActivity scan = openScan();
        SurfaceView surface = scan.findViewById(R.id.surfaceView);
        // Calls surfaceCreated on every callback the page registered, so the page sees its preview
        // surface as created.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        Camera camera = scan.getMCaptureHelper().getCameraManager().getOpenCamera().getCamera();

        // a Data Matrix "ABV:" code opens the certificate page with it
        frame(camera, new DataMatrixWriter().encode("ABV:0042", BarcodeFormat.DATA_MATRIX, 0, 0));
        // Waits until some activity is queued; started(..) then takes the Hilink one off the
        // queue, so Main2Activity must be started again later to be found.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent hilink = started(HilinkActivity.class);
        // The decoded text is carried to the certificate page inside its JSON argument.
        assertTrue(hilink.getStringExtra("argJsonKey").contains("\"code\":\"ABV:0042\""));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        // a find-device link sends the page to adding a device; decoding then stays stopped
        frame(camera, qr("https://h5.example/finddevice"));
        waitForJs("javascript:webjs.addNewDevice('')");
        assertNotNull(started(Main2Activity.class));

        // A fresh 120 by 120 BitMatrix has no cells set, so the picture holds no code, and neither
        // a bind nor a share/add request follows.
        pick(scan, Uri.fromFile(png(new BitMatrix(120)))); // a white picture, no code
        waitFor(() -> dialogShown(R.string.scan_result_error));
        assertFalse(api.requests().toString().contains("share/add"));

        // The clock moves 1.6 s before the next frame is fed; only then must a camera frame bind
        // again.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        frame(camera, qr("S-2002"));
        waitFor(() -> dialogShown(R.string.bind_success));
        assertBoundToUser();
    }
}
