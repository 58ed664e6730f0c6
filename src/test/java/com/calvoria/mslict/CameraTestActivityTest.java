/*
 * Tests the barcode scan screen under Robolectric, from the engine's request to the result the
 * engine gets back. openScanScreen must run first in each test: it starts the app, captures the
 * scan intent that startZBar launches, builds the scan activity from it and starts its preview
 * surface, and it leaves the controller and intent in the two fields. frame builds synthetic
 * camera frames for the preview callback. deliverResult hands the scan screen's result back to the
 * launching activity, which forwards it to the engine as a SetZBarResult call.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.mfresh.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class CameraTestActivityTest extends AppTestBase {
    /**
     * Set by openScanScreen and read by the tests and by deliverResult, so it is only valid after
     * openScanScreen has run.
     */
    private ActivityController<CameraTestActivity> scan;
    private Intent scanIntent;

    /** startZBar as the engine calls it, then the scan screen with its preview surface ready. */
    private void openScanScreen() throws Exception {
        startApp();
        mslict.startZBar("");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        scanIntent = started.intent;
        assertEquals(CameraTestActivity.class.getName(), scanIntent.getComponent().getClassName());
        scan = Robolectric.buildActivity(CameraTestActivity.class, scanIntent).setup();
        // The preview SurfaceView is taken as the first child of the cameraPreview frame.
        SurfaceView preview = (SurfaceView) ((FrameLayout) scan.get().findViewById(R.id.cameraPreview)).getChildAt(0);
        // surfaceCreated is called by hand on each registered callback, so the scan screen's
        // surface setup runs as it would once a real surface existed.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    /** An NV21 preview frame of the camera's preview size, showing the code's text as a QR code. */
    private byte[] frame(Camera camera, String code) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full Y plane of width*height bytes, then interleaved V and U at half
        // resolution, so the total is 1.5 times that; a 640x480 preview gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma; the next fill overwrites only the Y plane with white, which gives
        // a blank frame.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        if (code != null) {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // The 300x300 code is drawn at offset 40,40 with dark modules at luma 0, so
                    // the preview must be at least 340 pixels in each direction or this write goes
                    // out of bounds.
                    frame[(y + 40) * size.width + x + 40] = (byte) (matrix.get(x, y) ? 0 : 255);
                }
            }
        }
        return frame;
    }

    private void deliverResult() {
        shadowOf(activity).receiveResult(scanIntent, shadowOf(scan.get()).getResultCode(),
                shadowOf(scan.get()).getResultIntent());
    }

    @Test
    public void aScannedCodeReachesTheEngine() throws Exception {
        openScanScreen();
        // The screen's private mCamera field is read by reflection so that frames can be pushed
        // through its preview callback.
        Camera camera = ReflectionHelpers.getField(scan.get(), "mCamera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "MFRESH-M8088-0042"));
        assertTrue(scan.get().isFinishing());
        assertEquals("MFRESH-M8088-0042", ((TextView) scan.get().findViewById(R.id.scanText)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        deliverResult();
        assertEquals("SetZBarResult(MFRESH-M8088-0042)", awaitCall("SetZBarResult"));
        // Pausing the screen must release the camera.
        scan.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aFrameWithoutCodeKeepsScanning() throws Exception {
        openScanScreen();
        Camera camera = ReflectionHelpers.getField(scan.get(), "mCamera");
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(scan.get().isFinishing());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void aCancelledScanSendsAnEmptyResult() throws Exception {
        openScanScreen();
        // Backing out cancels the scan, and the engine then gets an empty result.
        scan.get().onBackPressed();
        assertTrue(scan.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan.get()).getResultCode());
        deliverResult();
        assertEquals("SetZBarResult()", awaitCall("SetZBarResult"));
    }
}
