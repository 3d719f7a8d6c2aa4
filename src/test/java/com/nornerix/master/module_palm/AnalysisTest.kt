/*
 * Drives the scan screen against the server in stubs/, run as a separate Java process on a free
 * port. The tests cover the paywall and pay screen, a paid analysis through to the result screen
 * and its overlay files, detection failing locally or at the server, retry when nothing listens,
 * BaseObserver's split of errors, and PalmDetector's threshold.
 */
package com.nornerix.master.module_palm

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.nornerix.master.AppTest
import com.nornerix.master.baselib.AppConfig
import com.nornerix.master.baselib.bean.palm.HandleInfo
import com.nornerix.master.baselib.bean.palm.IdentityRequest
import com.nornerix.master.baselib.bean.palm.IdentityResponse
import com.nornerix.master.module_network.BaseObserver
import com.nornerix.master.module_network.NetworkClient
import com.nornerix.master.module_palm.result.PalmResultActivity
import com.nornerix.master.module_palm.scan.PalmDetector
import com.nornerix.master.module_palm.scan.PalmScanActivity
import com.nornerix.master.module_pay.PayActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.billing.BillingService
import java.io.File
import java.net.ServerSocket

/** Analysis and the paywall before it, against the stand-in server of stubs/. */
class AnalysisTest : AppTest() {
    companion object {
        /**
         * Binding port 0 and then closing the socket picks a free port; nothing is started on
         * closedPort, so connections to it are refused.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val closedPort = ServerSocket(0).use { it.localPort }
        private lateinit var server: Process

        @BeforeClass
        @JvmStatic
        fun startServer() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // The java launcher runs the server's single source file directly; the relative path
            // needs the working directory to contain stubs/.
            server = ProcessBuilder(java, "stubs/PalmStubServer.java", "$port").start()
            // Blocks until the server prints its first line, so the tests start only after that.
            server.inputStream.bufferedReader().readLine()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.destroy()
    }

    /**
     * Passes PalmDetector's skin rule: 224 > 95, 224 exceeds both 172 and 138, and 224 − 138 = 86
     * > 15.
     */
    private val skin = Color.rgb(224, 172, 138)

    /** The crop keeps rows 168 to 467 of this picture, where the lines are. */
    private val palm = picture(300, 600) {
        drawColor(skin)
        // The ink passes the skin rule too (110 − 45 = 65 > 15), so the lines do not lower the
        // detector's count.
        val ink = Paint().apply { color = Color.rgb(110, 60, 45); strokeWidth = 3f }
        for (y in listOf(258f, 318f, 378f)) drawLine(20f, y, 300f, y, ink)
    }

    @Before
    fun serveAt() = serveAt(port)

    private fun serveAt(port: Int) {
        AppConfig.apiBaseUrl = "http://127.0.0.1:$port/"
        AppConfig.s3BaseUrl = AppConfig.apiBaseUrl
    }

    private fun analyse(scan: PalmScanActivity) = scan.findViewById<View>(R.id.btn_palmscan_analyse).performClick()

    private fun message(picture: ByteArray): String {
        val scan = takePicture(picture)
        BillingService.setPaidForTest(true)
        analyse(scan)
        val text = scan.findViewById<TextView>(R.id.tv_palmscan_message)
        waitUntil { text.visibility == View.VISIBLE }
        return text.text.toString()
    }

    /** Opens the pay screen that the app asked for, taps subscribe and lets it close. */
    private fun subscribeOnPayScreen() {
        // Takes the oldest activity start recorded by the shadow application.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PayActivity::class.java.name, intent.component!!.className)
        assertEquals("1", intent.getStringExtra("entrance"))
        val pay = open(Robolectric.buildActivity(PayActivity::class.java, intent))
        // The button is the content view's only child.
        pay.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        // The tap called finish, so destroying the screen here posts PayFinishEvent.
        close(pay)
    }

    @Test
    fun unsubscribedAnalysisOpensPayAndPayFinishedShowsPayRequired() {
        val scan = takePicture(palm)
        analyse(scan)
        subscribeOnPayScreen()
        // Checked right after the pay screen closes, with no wait, so the message must already be
        // set.
        assertEquals(app.getString(R.string.palm_pay_required), scan.findViewById<TextView>(R.id.tv_palmscan_message).text)
    }

    @Test
    fun paidPayFinishedRunsAnalysisToResultScreen() {
        val scan = takePicture(palm)
        analyse(scan)
        // Set to paid between the analysis tap and the pay screen closing, so the pay-finished
        // path sees a subscription.
        BillingService.setPaidForTest(true)
        subscribeOnPayScreen()
        // The spinner must show at once; the result screen comes later.
        assertEquals(View.VISIBLE, scan.findViewById<View>(R.id.pb_palmscan_loading).visibility)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PalmResultActivity::class.java.name, intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val infos = intent.getSerializableExtra("handleinfos") as ArrayList<HandleInfo>
        assertEquals(listOf("LOVE", "WISDOM", "LIFE"), infos.map { it.hand_line })
        // The first ink row, 258, less the crop's first row, 168, is 90, which the LOVE line's y
        // must match within 2 pixels.
        assertEquals(90f, infos[0].points!![150][1], 2f)
        // Each known line must have left its overlay in the external cache.
        for (name in listOf("love.png", "business.png", "life.png")) assertTrue(File(app.externalCacheDir, name).exists())
    }

    @Test
    fun noSkinShowsDetectFailedWithoutUpload() {
        serveAt(closedPort) // an upload would fail and show retry instead
        assertEquals(app.getString(R.string.palm_detect_failed), message(picture(300, 600) { drawColor(Color.BLUE) }))
    }

    @Test
    fun serverFindingNoLineShowsDetectFailed() {
        // Plain skin passes the local detector, so detect failed here comes from the server
        // finding no line.
        assertEquals(app.getString(R.string.palm_detect_failed), message(picture(300, 600) { drawColor(skin) }))
    }

    @Test
    fun serverStoppedShowsRetry() {
        // With nothing listening, the work fails without an answer, which shows retry.
        serveAt(closedPort)
        assertEquals(app.getString(R.string.palm_retry), message(palm))
    }

    @Test
    fun observerTellsHttpErrorFromNoAnswer() {
        var got = ""
        val observer = object : BaseObserver<IdentityResponse>() {
            override fun onResult(result: IdentityResponse) { got = "result" }
            override fun onFailure() { got = "failure" }
            override fun onError() { got = "error" }
        }
        // A path the server does not serve, so the request gets an HTTP error answer.
        AppConfig.apiBaseUrl += "missing/"
        // blockingSubscribe delivers to the observer on this thread before it returns.
        NetworkClient.getPalmApi().identify(IdentityRequest()).blockingSubscribe(observer)
        assertEquals("failure", got)
        // A refused connection raises no HttpException, so it lands in onError().
        serveAt(closedPort)
        NetworkClient.getPalmApi().identify(IdentityRequest()).blockingSubscribe(observer)
        assertEquals("error", got)
    }

    @Test
    fun detectorNeedsAThirdOfSamplesSkinColoured() {
        // Top rows are skin and the rest grey; grey fails the rule because its red does not exceed
        // its green.
        fun skinRows(rows: Int) = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GRAY)
            for (y in 0 until rows) for (x in 0 until 100) setPixel(x, y, skin)
        }
        // Samples fall on rows 100·(2j+1)/40, which are 2, 7, 12 and so on up to 32, then 37. So
        // 35 skin rows cover seven sample rows: 7 × 20 = 140 skin samples, and 140 × 3 = 420 ≥
        // 400.
        assertTrue(PalmDetector.detect(skinRows(35)))
        // 30 skin rows cover only six sample rows: 120 × 3 = 360 < 400.
        assertFalse(PalmDetector.detect(skinRows(30)))
    }
}
