/*
 * The scan screen. Its three buttons hand taking, analysing and retaking a picture to
 * PalmScanPresenter. Its PalmScanView methods switch between the camera preview with a captured
 * picture, a spinner and a message. A result is turned into one transparent overlay PNG per known
 * palm line in the external cache, and the line data then goes to the result screen through
 * ARouter.
 */
package com.nornerix.master.module_palm.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.nornerix.master.baselib.BaseMVPActivity
import com.nornerix.master.baselib.bean.palm.IdentityResponse
import com.nornerix.master.baselib.utils.FileUtils
import com.nornerix.master.module_palm.R
import java.io.File

class PalmScanActivity : BaseMVPActivity(), PalmScanView {
    /**
     * Read through a cast on each use, so it throws if used before super.onCreate has made the
     * presenter.
     */
    private val presenter get() = getPresenter() as PalmScanPresenter

    override fun createPresenter() = PalmScanPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.palm_activity_palm_scan)
        findViewById<View>(R.id.btn_palmscan_take).setOnClickListener { presenter.takePicture() }
        findViewById<View>(R.id.btn_palmscan_analyse).setOnClickListener { presenter.startAnalysis() }
        findViewById<View>(R.id.btn_palmscan_retake).setOnClickListener { presenter.clearCapturedBitmap() }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, after the base class has already passed onStart to the presenter.
        presenter.checkPermissionsAndStart()
    }

    override fun bindCamera(camera: Camera?) {
        camera?.setPreviewDisplay(findViewById<SurfaceView>(R.id.sv_palmscan_preview).holder)
        camera?.startPreview()
    }

    override fun showCapturedBitmap(captured: Bitmap?) {
        findViewById<ImageView>(R.id.iv_palmscan_captured).apply {
            setImageBitmap(captured)
            visibility = View.VISIBLE
        }
    }

    override fun resetView() {
        findViewById<View>(R.id.iv_palmscan_captured).visibility = View.GONE
        findViewById<View>(R.id.tv_palmscan_message).visibility = View.GONE
    }

    override fun showLoading() {
        findViewById<View>(R.id.tv_palmscan_message).visibility = View.GONE
        findViewById<View>(R.id.pb_palmscan_loading).visibility = View.VISIBLE
    }

    override fun showRetry() = showMessage(R.string.palm_retry)

    override fun showDetectFailed() = showMessage(R.string.palm_detect_failed)

    override fun showPayRequired() = showMessage(R.string.palm_pay_required)

    private fun showMessage(text: Int) {
        findViewById<View>(R.id.pb_palmscan_loading).visibility = View.GONE
        findViewById<TextView>(R.id.tv_palmscan_message).apply {
            setText(text)
            visibility = View.VISIBLE
        }
    }

    /** Saves each line's path as an overlay of scale.jpg's size and opens the result screen. */
    override fun showIdentityResult(result: IdentityResponse) {
        findViewById<View>(R.id.pb_palmscan_loading).visibility = View.GONE
        // Decodes only the bounds, which gives the scaled image's width and height without loading
        // its pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(presenter.scaledImagePath, size)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // Stroke width follows image width: an image 720 pixels wide gives 720/100 + 1 = 8.2.
            strokeWidth = size.outWidth / 100f + 1
            color = Color.RED
        }
        result.handle_infos?.forEach { info ->
            val name = overlays[info.hand_line] ?: return@forEach
            val path = Path()
            // The first point starts the path and each later point adds a straight segment; p[0]
            // is x and p[1] is y.
            info.points?.forEachIndexed { i, p -> if (i == 0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1]) }
            // Transparent and the same size as the scaled image, so the result screen can stretch
            // it over that image.
            val overlay = Bitmap.createBitmap(size.outWidth, size.outHeight, Bitmap.Config.ARGB_8888)
            Canvas(overlay).drawPath(path, paint)
            // The names end in .png, so saveBitmap writes PNG and the transparent background
            // survives.
            FileUtils.saveBitmap(externalCacheDir?.path + File.separator + name, overlay)
        }
        ARouter.getInstance().build("/module_palm/result")
            .withSerializable("handleinfos", result.handle_infos)
            .navigation()
    }

    /**
     * WISDOM is saved as business.png. Although the map is declared last, it is filled at
     * construction, before any result can arrive.
     */
    private val overlays = mapOf("LIFE" to "life.png", "LOVE" to "love.png", "WISDOM" to "business.png")
}
