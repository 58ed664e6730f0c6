/*
 * Ties the back camera's lifecycle to a preview surface: the camera is opened in onResume and
 * released in onPause, the surface comes through SurfaceHolder callbacks, and startScan begins
 * previewing only once both exist. Each preview frame goes to the ZXing reader, and the first
 * frame that decodes stops the preview and finishes the activity with the decoded text as its
 * result.
 */
package com.calvoria.mslict;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.mfresh.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Code scan screen: shows the back camera's preview, decodes its NV21 frames and returns the first
 * code found as the extra "Code" with RESULT_OK. Back without a code leaves RESULT_CANCELED.
 */
public class CameraTestActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Held from onResume to onPause, null otherwise.
     */
    private Camera mCamera;
    /**
     * Set only while the preview surface exists.
     */
    private SurfaceHolder mHolder;
    private TextView scanText;
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        scanText = (TextView) findViewById(R.id.scanText);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        ((FrameLayout) findViewById(R.id.cameraPreview)).addView(preview);
        findViewById(R.id.ScanButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() with no argument opens the first back-facing camera.
        mCamera = Camera.open();
        // Does nothing yet if the surface is not created; surfaceCreated starts the scan then.
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Removing the callback first keeps frames from arriving for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startScan() {
        // Called from onResume, surfaceCreated and the button; only a call that finds both camera
        // and surface starts previewing.
        if (mCamera == null || mHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (Exception e) {
            Log.e("CameraTestActivity", "preview display", e);
        }
        scanText.setText("Scanning...");
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startScan();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames use the default NV21 preview format, whose first width*height bytes are the
        // luminance plane that PlanarYUVLuminanceSource reads, here over the whole frame with no
        // horizontal mirror.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false))));
        } catch (ReaderException e) {
            return;
        } finally {
            // reset runs whether decoding succeeded or not, so state from one frame does not carry
            // into the next.
            mReader.reset();
        }
        // Stops further frames so only one result is returned.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        scanText.setText(result.getText());
        setResult(RESULT_OK, new Intent().putExtra("Code", result.getText()));
        finish();
    }
}
