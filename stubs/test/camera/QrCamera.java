// Stands in for the phone's camera and its preview surface, which these machines lack. Under Robolectric the camera is
// ShadowCamera and a SurfaceView's holder is ShadowSurfaceView's: this creates the preview surface, as the window system
// does, and holds a QR code up to the open camera, handing the app's preview callback an NV21 frame with the code in it.
package camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;

public final class QrCamera {
    private QrCamera() {
    }

    /** The surface of the view is created: its callbacks hear surfaceCreated. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            // Only surfaceCreated is sent here, while the window system also calls surfaceChanged
            // at least once after it, so no callback hears that.
            callback.surfaceCreated(holder);
        }
    }

    /** One preview frame of the camera, at its preview size, shows a QR code holding text. */
    public static void show(Camera camera, String text) {
        // Delivers a single frame, while a real camera keeps sending preview frames until the
        // preview stops.
        Camera.Size size = camera.getParameters().getPreviewSize();
        ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame(text, size.width, size.height));
    }

    /** NV21: the code black on white in the middle, half the shorter side wide; neutral colour. */
    static byte[] frame(String text, int width, int height) {
        int side = Math.min(width, height) / 2;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 235);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    nv21[(top + y) * width + left + x] = 16;
                }
            }
        }
        return nv21;
    }
}
