/*
 * Base for the app's Robolectric tests. open and close track activity controllers, so anything
 * left open is torn down after each test. Helpers make JPEG test pictures, open the scan screen
 * with a fake back camera and granted permissions, and take a picture through the shadow camera.
 * After each test, billing returns to unpaid and ARouter's init flags and route warehouse are
 * cleared, so the next test's application can initialise ARouter afresh.
 */
package com.nornerix.master

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.os.Looper
import android.view.View
import com.nornerix.master.module_palm.R
import com.nornerix.master.module_palm.scan.PalmScanActivity
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import stubs.billing.BillingService
import java.io.ByteArrayOutputStream

/** Closes the screens each test opened, and resets the static state that Robolectric keeps. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val opened = mutableListOf<ActivityController<*>>()

    val app get() = RuntimeEnvironment.getApplication()

    fun <T : Activity> open(controller: ActivityController<T>): ActivityController<T> {
        opened += controller
        // setup takes the activity through create, start and resume and makes it visible.
        return controller.setup()
    }

    fun close(controller: ActivityController<*>) {
        opened -= controller
        controller.pause().stop().destroy()
    }

    /** Lets workers and the main thread run until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        // A 20-second limit; each pass gives worker threads 20 ms, then runs whatever they queued
        // on the main looper.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun picture(width: Int, height: Int, draw: Canvas.() -> Unit): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).draw()
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /** Opens the scan screen with a back camera at that angle, and these permissions held. */
    fun openScan(orientation: Int, vararg permissions: String): PalmScanActivity {
        shadowOf(app).grantPermissions(*permissions)
        // Camera id 0; a new CameraInfo faces back by default.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { this.orientation = orientation })
        return open(Robolectric.buildActivity(PalmScanActivity::class.java)).get()
    }

    fun takePicture(picture: ByteArray, orientation: Int = 0): PalmScanActivity {
        val activity = openScan(orientation, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Set before the tap so that the shadow camera hands this JPEG to the app.
        ShadowLensCamera.picture = picture
        activity.findViewById<View>(R.id.btn_palmscan_take).performClick()
        waitUntil { activity.findViewById<View>(R.id.iv_palmscan_captured).visibility == View.VISIBLE }
        return activity
    }

    @After
    fun closeApp() {
        // Iterates over a copy because close removes entries from opened.
        opened.toList().forEach(::close)
        BillingService.setPaidForTest(false)
        for (name in listOf("com.alibaba.android.arouter.launcher.ARouter", "com.alibaba.android.arouter.launcher._ARouter")) {
            // ARouter.init does its work only while these private flags are false.
            Class.forName(name).getDeclaredField("hasInit").apply { isAccessible = true }.set(null, false)
        }
        Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredMethod("clear")
            .apply { isAccessible = true }.invoke(null)
    }
}
