// Stand-in for the quick_response_code library's DecoderActivity: while resumed, it scans frames of
// a stand-in camera, an image file (the path in the system property qr.camera.frame, else
// qr_frame.png in the app's files dir), with zxing's QR reader on a worker thread, and hands the
// first code found to handleDecode on the main thread. Not the real library.
package com.jwetherell.quick_response_code;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class DecoderActivity extends Activity {
    private static final long FRAME_INTERVAL_MS = 500;

    private HandlerThread camera;

    /** Called once for the first code found, with the frame it was found in. */
    public abstract void handleDecode(Result rawResult, Bitmap barcode);

    @Override
    protected void onResume() {
        super.onResume();
        final HandlerThread thread = new HandlerThread("qr-camera");
        thread.start();
        camera = thread;
        final Handler frames = new Handler(thread.getLooper());
        final String path = System.getProperty("qr.camera.frame", new File(getFilesDir(), "qr_frame.png").getPath());
        frames.post(new Runnable() {
            public void run() {
                // read as bytes: decodeFile needs java.io opened to the unnamed module on the host's JDK
                Bitmap frame = null;
                try {
                    byte[] data = Files.readAllBytes(Paths.get(path));
                    frame = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (IOException e) {
                    // no frame yet
                }
                final Result result = frame == null ? null : decode(frame);
                if (result == null) {
                    frames.postDelayed(this, FRAME_INTERVAL_MS);
                    return;
                }
                final Bitmap barcode = frame.copy(Bitmap.Config.ARGB_8888, true);
                thread.quit();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (camera == thread) {
                            camera = null;
                            handleDecode(result, barcode);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.quit();
            camera = null;
        }
    }

    private static Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return null;
        }
    }

    /** Marks the points where the code was found on the frame. */
    protected void drawResultPoints(Bitmap barcode, Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (barcode == null || points == null) {
            return;
        }
        Canvas canvas = new Canvas(barcode);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(4);
        for (ResultPoint point : points) {
            if (point != null) {
                canvas.drawCircle(point.getX(), point.getY(), 6, paint);
            }
        }
    }
}
