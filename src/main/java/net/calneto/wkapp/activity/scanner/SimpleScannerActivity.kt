/*
 * Opens a full-screen ZBar camera view. When a barcode with non-empty contents is read, it returns
 * those contents to the caller under the "result" extra with RESULT_OK and closes. The camera runs
 * only between onResume and onPause.
 */
package net.calneto.wkapp.activity.scanner

import android.app.Activity
import android.os.Bundle

import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

import top.valravia.library.utils.LUtil
import top.valravia.library.utils.StringUtil

class SimpleScannerActivity : Activity(), ZBarScannerView.ResultHandler {

    private lateinit var mScannerView: ZBarScannerView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        mScannerView = ZBarScannerView(this)
        setContentView(mScannerView)
    }

    override fun onResume() {
        super.onResume()
        // The handler is attached again on every resume, before the camera starts, so each scan
        // reaches this activity.
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()
    }

    override fun handleResult(rawResult: Result?) {
        // Scans with null or empty contents are ignored: the activity stays open and scans on.
        if (StringUtil.isEmpty(rawResult?.contents)){
            mScannerView.resumeCameraPreview(this)
            return
        }
        LUtil.e(rawResult?.contents)
        LUtil.e(rawResult?.barcodeFormat?.name)
        mScannerView.resumeCameraPreview(this)
        val bundle = Bundle()
        bundle.putString("result",rawResult?.contents)
        // The intent that started this activity is reused as the result, so any extras it came
        // with are returned alongside "result".
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }
}
