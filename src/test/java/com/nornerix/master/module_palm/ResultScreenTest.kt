/*
 * Robolectric tests of the palm result screen. Each test opens it through openResult, which writes
 * the images into the external cache, passes one HandleInfo per score in the handleinfos extra,
 * and waits until the RecyclerView holds a summary row plus one row per score. Assertions read row
 * texts through text(), which needs openResult to have set list first, or click views and read the
 * next started activity from the shadow application.
 */
package com.nornerix.master.module_palm

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornerix.master.AppTest
import com.nornerix.master.baselib.bean.palm.HandleInfo
import com.nornerix.master.baselib.utils.FileUtils
import com.nornerix.master.module_palm.result.PalmResultActivity
import com.nornerix.master.module_pay.PayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.billing.BillingService
import java.io.File

/**
 * RecyclerView attaches only the rows that fall within its visible area, so this 2000dp tall
 * screen lets every row become a child for the count that openResult waits on.
 */
@Config(qualifiers = "w400dp-h2000dp")
class ResultScreenTest : AppTest() {
    private lateinit var list: RecyclerView

    /** Opens the screen as the scan screen hands it over: LOVE, WISDOM, LIFE, as many as scores. */
    private fun openResult(vararg scores: Float): PalmResultActivity {
        // One more image is written than there are scores: two scores write scale.jpg, love.png
        // and business.png (the WISDOM image) and leave out life.png.
        for (name in listOf("scale.jpg", "love.png", "business.png", "life.png").take(scores.size + 1)) {
            val image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            if (name == "scale.jpg") image.eraseColor(Color.WHITE)
            // Only the love image gets content, a red band on rows 45 to 55; the other images keep
            // the transparent pixels of a new bitmap.
            if (name == "love.png") for (x in 0 until 100) for (y in 45..55) image.setPixel(x, y, Color.RED)
            FileUtils.saveBitmap(File(app.externalCacheDir, name).path, image)
        }
        // To the compiler a List is not Serializable, so copying it into an ArrayList is what lets
        // putExtra(String, Serializable) accept it.
        val infos = ArrayList(listOf("LOVE", "WISDOM", "LIFE").take(scores.size).mapIndexed { i, line ->
            HandleInfo().apply {
                hand_line = line
                totalScore = scores[i]
                contents = arrayListOf("$line reading", "more")
            }
        })
        val intent = Intent(app, PalmResultActivity::class.java).putExtra("handleinfos", infos)
        val activity = open(Robolectric.buildActivity(PalmResultActivity::class.java, intent)).get()
        list = activity.findViewById(R.id.rv_palmscan_result)
        waitUntil { list.childCount == scores.size + 1 }
        return activity
    }

    /**
     * Row 0 is the summary, and rows 1 to 3 follow the order LOVE, WISDOM, LIFE.
     */
    private fun text(row: Int, id: Int) = list.getChildAt(row).findViewById<TextView>(id).text.toString()

    @Test
    fun showsSummaryAndOneRowPerEntry() {
        openResult(90f, 80f, 70.4f)
        // 70.4f is shown as 70, so scores appear without decimals.
        assertEquals("Life line: 70", text(0, R.id.tv_palmresult_life))
        assertEquals("Wisdom line: 80", text(0, R.id.tv_palmresult_business))
        assertEquals("Love line: 90", text(0, R.id.tv_palmresult_emotional))
        assertTrue(text(0, R.id.tv_palmresult_tag).startsWith("Hand of"))
        // This line names the top-scoring line, LOVE with 90; scoreTextRules shows that a top
        // score of 84.9 gives the words_for_you tag and a quote instead.
        assertEquals("Your love luck beats 91.34% of people", text(0, R.id.tv_palmresult_result))
        assertEquals("LOVE reading\nmore", text(1, R.id.tv_palmresult_result))
        assertEquals("LIFE reading\nmore", text(3, R.id.tv_palmresult_result))
        // Row 1 draws the love overlay, a red band, over the white photo.
        val palm = list.getChildAt(1).findViewById<View>(R.id.iv_palmresult_palm)
        val drawn = Bitmap.createBitmap(palm.width, palm.height, Bitmap.Config.ARGB_8888)
        palm.draw(Canvas(drawn))
        // The band spans rows 45 to 55 of 100, so the middle pixel is red only if the love image
        // is drawn over the photo across the middle of the view.
        assertEquals(Color.RED, drawn.getPixel(palm.width / 2, palm.height / 2))
    }

    @Test
    fun missingLineImageStillFillsList() {
        // Without life.png the list still fills all three rows.
        openResult(90f, 80f)
        assertEquals("Love line: 90", text(0, R.id.tv_palmresult_emotional))
    }

    @Test
    fun scoreTextRules() {
        openResult(84.9f, 50f, 60f)
        assertEquals(app.getString(R.string.words_for_you), text(0, R.id.tv_palmresult_tag))
        // A quote for the lowest line, WISDOM: one of businessQuote's.
        assertTrue(text(0, R.id.tv_palmresult_result).contains(Regex("fortune|wealth|spiritual")))
        // Reopening replaces list; with WISDOM on top at 99, the line calls it wealth luck.
        openResult(70f, 99f, 60f)
        assertEquals("Your wealth luck beats 99.96% of people", text(0, R.id.tv_palmresult_result))
    }

    @Test
    fun shareStartsChooserWithImage() {
        openResult(90f, 80f, 70f)
        list.getChildAt(0).findViewById<View>(R.id.iv_palmresult_share).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.nornerix.master.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        // share.jpg in the external cache must already be non-empty by the time the click returns.
        assertTrue(File(app.externalCacheDir, "share.jpg").length() > 0)
    }

    @Test
    fun blurShowsForUnsubscribedOpensPayAndHidesOnSubscribe() {
        val blur = openResult(90f, 80f, 70f).findViewById<View>(R.id.bv_palmresult)
        assertEquals(View.VISIBLE, blur.visibility)
        blur.performClick()
        val pay = shadowOf(app).nextStartedActivity
        assertEquals(PayActivity::class.java.name, pay.component!!.className)
        assertEquals("3", pay.getStringExtra("entrance"))
        // setPaidForTest calls the listener only when the value changes, and the next line checks
        // at once, so the blur must be hidden during that call.
        BillingService.setPaidForTest(true)
        assertEquals(View.GONE, blur.visibility)
    }

    @Test
    fun titleBarShowsTitleAndBackCloses() {
        val activity = openResult(90f, 80f, 70f)
        assertEquals(app.getString(R.string.palm_daily_title), activity.findViewById<TextView>(R.id.tv_titlebar_title).text)
        activity.findViewById<View>(R.id.iv_titlebar_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun enteringLogsStatisticsEvent() {
        openResult(90f, 80f, 70f)
        assertTrue(ShadowLog.getLogsForTag("StatisticsHelper").any { it.msg.startsWith("enter_f000") })
    }

    @Test
    fun withoutExtraListStaysEmpty() {
        // With no handleinfos extra, the list gets no adapter at all.
        val activity = open(Robolectric.buildActivity(PalmResultActivity::class.java)).get()
        assertNull(activity.findViewById<RecyclerView>(R.id.rv_palmscan_result).adapter)
    }
}
