package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ZBar scanner's ZBarScannerView (a camera preview that reads barcodes). The
 * camera is a device: the view starts and stops, and a code is read only from a test's call to
 * {@link #scan}. After a result the handler is not called again until resumeCameraPreview.
 */
public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraOn;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * What the camera would read: hands the result to the handler while the camera is on.
     */
    public void scan(Result result) {
        ResultHandler handler = resultHandler;
        if (!cameraOn || handler == null) {
            return;
        }
        resultHandler = null;
        handler.handleResult(result);
    }
}
