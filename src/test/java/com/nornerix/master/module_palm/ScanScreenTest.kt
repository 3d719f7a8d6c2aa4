/*
 * Robolectric tests of the palm scan screen and of the sample-size rule in ImageUtils. answer()
 * grants a permission through the shadow application and then calls onRequestPermissionsResult.
 * camera() reads the private camera field of the presenter by reflection; the field stays null
 * until the camera permission is granted. Storage is requested under code 2 first, and the camera
 * under code 1 only after storage is granted.
 */
package com.nornerix.master.module_palm

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import com.nornerix.master.AppTest
import com.nornerix.master.baselib.utils.ImageUtils
import com.nornerix.master.module_palm.scan.PalmScanActivity
import com.nornerix.master.module_palm.scan.PalmScanPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.billing.BillingService
import java.io.File

class ScanScreenTest : AppTest() {
    private fun camera(activity: PalmScanActivity) = PalmScanPresenter::class.java.getDeclaredField("camera")
        .apply { isAccessible = true }.get(activity.getPresenter()) as Camera?

    private fun answer(activity: PalmScanActivity, code: Int, permission: String, granted: Boolean = true) {
        if (granted) shadowOf(app).grantPermissions(permission)
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        activity.onRequestPermissionsResult(code, arrayOf(permission), intArrayOf(if (granted) 0 else -1))
    }

    private fun lastRequested(activity: PalmScanActivity) = shadowOf(activity).lastRequestedPermission.requestedPermissions[0]

    @Test
    fun asksStorageThenCameraThenOpensBackCamera() {
        val activity = openScan(90)
        assertEquals(WRITE_EXTERNAL_STORAGE, lastRequested(activity))
        answer(activity, 2, WRITE_EXTERNAL_STORAGE)
        assertEquals(CAMERA, lastRequested(activity))
        assertNull(camera(activity))
        answer(activity, 1, CAMERA)
        val camera = shadowOf(camera(activity))
        assertTrue(camera.isPreviewing)
        assertSame(activity.findViewById<SurfaceView>(R.id.sv_palmscan_preview).holder, camera.previewDisplay)
        // Both supported sizes are 4:3; with no exact match the first of the nearest ratio wins.
        assertEquals(320, camera(activity)!!.parameters.previewSize.width)
        assertEquals(90, camera.displayOrientation)
    }

    @Test
    fun denialLeavesCameraClosed() {
        val activity = openScan(90)
        answer(activity, 2, WRITE_EXTERNAL_STORAGE, false)
        assertEquals(WRITE_EXTERNAL_STORAGE, lastRequested(activity))
        assertNull(camera(activity))
    }

    @Test
    @Config(qualifiers = "w480dp-h640dp")
    fun prefersPreviewSizeThatMatchesScreenExactly() {
        val activity = openScan(90, CAMERA, WRITE_EXTERNAL_STORAGE)
        // The 640x480 size matches the 480dp by 640dp screen with its sides swapped, so it wins
        // over the first 4:3 size, which is 320 wide.
        assertEquals(640, camera(activity)!!.parameters.previewSize.width)
    }

    @Test
    fun pictureIsRotatedSavedAndShown() {
        // The 40 by 20 picture is blue with its left 20 by 20 square red; after a clockwise
        // quarter turn it becomes 20 by 40 with the red at the top, which the checks at y 5 and y
        // 35 confirm.
        val activity = takePicture(picture(40, 20) {
            drawColor(Color.BLUE)
            clipRect(0, 0, 20, 20)
            drawColor(Color.RED)
        }, orientation = 90)
        val saved = BitmapFactory.decodeFile(File(app.externalCacheDir, "palm.jpg").path)
        assertEquals(20, saved.width)
        assertEquals(40, saved.height)
        // Thresholds above 200 leave room for JPEG loss.
        assertTrue(Color.red(saved.getPixel(10, 5)) > 200 && Color.blue(saved.getPixel(10, 35)) > 200)
        val shown = activity.findViewById<ImageView>(R.id.iv_palmscan_captured).drawable
        // Height times 20 over width equals 40 only when the shown image is twice as tall as it is
        // wide, so this is the rotated picture at whatever scale.
        assertEquals(40, shown.intrinsicHeight * 20 / shown.intrinsicWidth)
    }

    @Test
    fun retakeShowsPreviewAndDropsPicture() {
        val activity = takePicture(picture(40, 20) { drawColor(Color.RED) })
        activity.findViewById<View>(R.id.btn_palmscan_retake).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.iv_palmscan_captured).visibility)
        BillingService.setPaidForTest(true)
        activity.findViewById<View>(R.id.btn_palmscan_analyse).performClick()
        // Once the picture is dropped, analyse does not start loading even for a paid user.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pb_palmscan_loading).visibility)
    }

    @Test
    fun sampleSizeIsLargestPowerOfTwoKeepingBothSides() {
        val options = BitmapFactory.Options().apply { outWidth = 4000; outHeight = 3000 }
        // 4000x3000 divided by 4 is 1000x750, and both sides are at least 1000x700, while 8 would
        // give only 500 wide; when 751 is asked, 750 falls short, so 2 is taken.
        assertEquals(4, ImageUtils.calculateInSampleSize(options, 1000, 700))
        assertEquals(2, ImageUtils.calculateInSampleSize(options, 1000, 751))
    }
}
