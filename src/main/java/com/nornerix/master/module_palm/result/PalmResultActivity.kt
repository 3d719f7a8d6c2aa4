/*
 * Shows a palm-scan result as a scrolling list: one summary card followed by one card per
 * HandleInfo entry. onCreate takes the injected list, sorts its entries into per-line fields by
 * hand_line, and records the highest- and lowest-scoring entries. It then decodes four cached
 * images on a worker thread and attaches the adapter on the main thread only if the base palm
 * image loaded. The adapter reads all of these activity fields while binding, so they must be set
 * before the adapter exists. A blur overlay covers the content for non-subscribers and is hidden
 * when a subscription event arrives over EventBus.
 */
package com.nornerix.master.module_palm.result

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.nornerix.master.baselib.BaseMVPActivity
import com.nornerix.master.baselib.ContextHolder
import com.nornerix.master.baselib.bean.palm.HandleInfo
import com.nornerix.master.baselib.event.SubscribeUpdateEvent
import com.nornerix.master.baselib.statistics.StatisticsHelper
import com.nornerix.master.baselib.subscription.SubscriptionHelper
import com.nornerix.master.baselib.thread.ThreadExecutor
import com.nornerix.master.baselib.view.PalmBlurView
import com.nornerix.master.module_palm.R

import java.io.File

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PalmResultActivity : BaseMVPActivity(), PalmResultView {

    @JvmField
    var handleInfos: ArrayList<HandleInfo>? = null

    private var scaledBitmap: Bitmap? = null

    /**
     * These are the overlay images for the three lines, drawn on top of scaledBitmap by
     * PalmLineImageView. Each is null when its cache file is missing or cannot be decoded.
     */
    private var lifeBitmap: Bitmap? = null
    private var loveBitmap: Bitmap? = null
    private var businessBitmap: Bitmap? = null

    /**
     * Each field holds the entry whose hand_line matches it, or null when no entry has that line.
     */
    private var lifeInfo: HandleInfo? = null
    private var loveInfo: HandleInfo? = null
    private var wisdomInfo: HandleInfo? = null

    /**
     * These hold the entries with the highest and lowest totalScore. They decide the summary title
     * and the summary text.
     */
    private var topInfo: HandleInfo? = null
    private var lowestInfo: HandleInfo? = null

    override fun createPresenter() = newPresenter()

    fun newPresenter() = PalmResultPresenter()

    private fun resultPresenter(): PalmResultPresenter? {
        return getPresenter() as PalmResultPresenter?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatisticsHelper.upload("enter_f000", "","4","")

        ARouter.getInstance().inject(this)
        // This registration is paired with unregister in onDestroy. Without that, the bus would
        // keep a reference to the finished activity.
        EventBus.getDefault().register(this)

        setContentView(R.layout.palm_activity_palm_result)

        findViewById<PalmBlurView>(R.id.bv_palmresult).setEntrance("3")

        findViewById<View>(R.id.iv_titlebar_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_titlebar_title).text = getString(R.string.palm_daily_title)

        // This sets the starting visibility only. Later changes come through
        // onSubscribeUpdateEvent.
        findViewById<PalmBlurView>(R.id.bv_palmresult).visibility =
            if (!SubscriptionHelper.isSubscribed()) View.VISIBLE else View.GONE

        recyclerView = findViewById(R.id.rv_palmscan_result)

        handleInfos?.let { infos ->
            infos.forEach {
                // When two entries share a hand_line, the later one wins. Entries with any other
                // hand_line are ignored here but still get their own row.
                when (it.hand_line) {
                    "WISDOM" -> wisdomInfo = it
                    "LIFE" -> lifeInfo = it
                    "LOVE" -> loveInfo = it
                }
            }
            // Both calls return null for an empty list. On a tie, the first matching entry is
            // kept.
            topInfo = infos.maxByOrNull { it.totalScore }
            lowestInfo = infos.minByOrNull { it.totalScore }

            // Decoding runs off the main thread. decodeFile returns null instead of throwing when
            // a file is absent or unreadable.
            ThreadExecutor.runOnWorkThread(Runnable {

                scaledBitmap =
                    BitmapFactory.decodeFile(ContextHolder.getContext().externalCacheDir?.path + File.separator + "scale.jpg")
                lifeBitmap =
                    BitmapFactory.decodeFile(ContextHolder.getContext().externalCacheDir?.path + File.separator + "life.png")
                loveBitmap =
                    BitmapFactory.decodeFile(ContextHolder.getContext().externalCacheDir?.path + File.separator + "love.png")
                businessBitmap =
                    BitmapFactory.decodeFile(ContextHolder.getContext().externalCacheDir?.path + File.separator + "business.png")

                // Only the base image is checked here. Any of the three line overlays may still be
                // null when the list is shown.
                if (scaledBitmap != null) {
                    ThreadExecutor.runOnMainThread(Runnable {
                        recyclerView?.adapter = ResultAdapter()
                        recyclerView?.layoutManager = LinearLayoutManager(this)

                    })
                }

            })
        }

    }

    private var recyclerView: RecyclerView? = null

    /**
     * Row 0 is the summary card. Row n (n ≥ 1) shows the text of handleInfos[n − 1].
     */
    private inner class ResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            // View type 0 comes only from position 0 (see getItemViewType), so exactly one summary
            // card is inflated.
            if (viewType == 0) {
                val v =
                    LayoutInflater.from(this@PalmResultActivity).inflate(
                        R.layout.palm_item_palm_result,
                        parent,
                        false
                    )
                return MainResultViewHolder(v)
            } else {
                val v =
                    LayoutInflater.from(this@PalmResultActivity).inflate(
                        R.layout.palm_item_palm_result_normal,
                        parent,
                        false
                    )
                return NormalResultViewHolder(v)
            }

        }

        override fun getItemCount(): Int {
            // The extra row is the summary. For example, three entries give four rows: one summary
            // plus three detail rows.
            return if (handleInfos != null) handleInfos!!.size + 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // Each score is rounded to a whole number, so 72.5 shows as 73. A line with no entry
            // shows its label followed by an empty score.
            if (holder is MainResultViewHolder) {
                //设置生命
                holder.lifeView.text =
                    "${getString(R.string.palm_life_line)}: ${lifeInfo?.totalScore?.let {
                        it.roundToInt()
                    } ?: ""}"
                //设置事业
                holder.businessView.text =
                    "${getString(R.string.palm_wisdom_line)}: ${wisdomInfo?.totalScore?.let {
                        it.roundToInt()
                    } ?: ""}"
                //设置感情
                holder.loveView.text =
                    "${getString(R.string.palm_love_line)}: ${loveInfo?.totalScore?.let {
                        it.roundToInt()
                    } ?: ""}"

                holder.palmView.setImageBitmap(scaledBitmap)
                // The overlays are passed in the order life, love, business. The same order is
                // used for the share call below.
                holder.palmView.setDatas(arrayListOf(lifeBitmap, loveBitmap, businessBitmap))

                // The title getter picks again on every bind, so a rebind can show a different
                // random label.
                holder.tagView.text = title

                bindScoreText(holder.resultView)

                // The share action sends the texts currently shown in the views, not values
                // recomputed from the data.
                holder.shareView.setOnClickListener {
                    resultPresenter()?.share(scaledBitmap, holder.lifeView.text, holder.businessView.text, holder.loveView.text, holder.tagView.text, arrayListOf(lifeBitmap, loveBitmap, businessBitmap) )
                }
            } else if (holder is NormalResultViewHolder) {
                // The index is offset by one because row 0 is the summary. Positions 1..size
                // therefore map to indices 0..size−1.
                handleInfos?.get(position - 1)?.let { info ->
                    holder.resultView.text =
                        info.contents?.joinToString("\n", "", "") ?: ""
                    holder.palmView.setImageBitmap(scaledBitmap)
                    // The overlay is chosen by row position, not by the entry's hand_line: row 1
                    // gets love, row 2 business and row 3 life. Any later row shows only the base
                    // image.
                    when (position) {
                        1 -> {
                            holder.palmView.setData(loveBitmap)
                        }
                        2 -> {
                            holder.palmView.setData(businessBitmap)
                        }
                        3 -> {
                            holder.palmView.setData(lifeBitmap)
                        }
                    }
                }

            }
        }


        /**
         * At 85 or above, the shown score is the top entry's score plus 1.34, capped at 99.96 and
         * formatted to two decimals. The matching text for that entry's line is then shown with
         * the score coloured red.
         */
        private fun bindScoreText(resultView: TextView) {
            // Below 85, or with no scores at all, it shows a quote for the lowest-scoring
            // line instead of a score.
            if ((topInfo?.totalScore ?: 0f) < 85) {
                lowestInfo?.let {
                    resultView.text = pickQuote(it)
                }
            } else {
                // For example, a top score of 90.5 becomes "91.84". A top score of 99.0 gives
                // 100.34, which is capped and shows "99.96".
                val score =
                    String.format(
                        "%.2f", minOf(
                            (topInfo?.let { it.totalScore + 1.34f } ?: 0f), 99.96f
                        )
                    )
                // The WISDOM line uses the wealth string. An unknown hand_line gives an empty
                // result.
                val result = when (topInfo?.hand_line ?: "") {
                    "WISDOM" -> getString(R.string.palm_scan_result_wealth, score)
                    "LOVE" -> getString(R.string.palm_scan_result_love, score)
                    "LIFE" -> getString(R.string.palm_scan_result_life, score)

                    else -> ""
                }

                // An empty result leaves the view's existing text untouched.
                if (!TextUtils.isEmpty(result)) {
                    val span = SpannableString(result)

                    // The formatted score is located inside the localized sentence so that only
                    // that part is coloured.
                    val index = result.indexOf(score)
                    span.setSpan(
                        ForegroundColorSpan(resources.getColor(R.color.palm_red)),
                        index,
                        index + score.length + 1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    resultView.text = span
                }
            }
        }

        /**
         * Returns one randomly chosen quote for the given entry's line. It returns an empty string
         * when the entry is null or its hand_line is not recognised.
         */
        private fun pickQuote(info: HandleInfo?) = info?.let {

            val loveQuote = listOf(
                "Being deeply loved by someone gives you strength, while loving someone deeply gives you courage.",
                "Tears shed for another person are not a sign of weakness. They are a sign of a pure heart.",
                "And now these three remain: faith, hope and love. But the greatest of these is love.",
                "We accept the love we think we deserve.",
                "Being deeply loved by someone gives you strength, while loving someone deeply gives you courage."
            )

            val lifeQuote = listOf(
                "It's amazing how a little tomorrow can make up for a whole lot of yesterday.",
                "This is where it all begins. Everything starts here, today.",
                "Never lose hope. Storms make people stronger and never last forever.",
                "Walk on with hope in your heart, and you'll never walk alone"
            )

            val businessQuote = listOf(
                "Industry is fortune's right hand, and frugality its left.",
                "Gain wealth through hard work is the great thing in life.",
                "Good moral character is the real fortune of one's heart, and showing the character of good breeding.",
                "Have time to increase his spiritual wealth of talent is the person who really enjoy the comfort."
            )

            when (it.hand_line) {
                "LOVE" -> {
                    // Shuffling and taking the first element picks one element at random. Each
                    // list is non-empty, so the index is always valid.
                    loveQuote.shuffled().take(1)[0]
                }
                "LIFE" -> {
                    lifeQuote.shuffled().take(1)[0]
                }
                "WISDOM" -> {
                    businessQuote.shuffled().take(1)[0]
                }
                else -> ""
            }

        } ?: ""


        /**
         * Below 85, or when there are no entries at all, this returns a fixed localized heading.
         * Otherwise it returns one of five labels chosen at random.
         */
        private val title: String
            get() {
                if ((topInfo?.totalScore ?: 0f) < 85) return getString(R.string.words_for_you)
                else return listOf(
                    "Hand of Overnight Fortune",
                    "Hand of God",
                    "Hand of Fortune",
                    "Hand of Mr Popularity",
                    "Hand of Smart People",
                ).shuffled()[0]
            }

        /**
         * Only position 0 is the summary type. Every other position uses the normal detail layout.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0) return 0

            return 1
        }
    }

    private inner class MainResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lifeView = itemView.findViewById<TextView>(R.id.tv_palmresult_life)
        val businessView = itemView.findViewById<TextView>(R.id.tv_palmresult_business)
        val loveView = itemView.findViewById<TextView>(R.id.tv_palmresult_emotional)
        val resultView = itemView.findViewById<TextView>(R.id.tv_palmresult_result)
        val tagView = itemView.findViewById<TextView>(R.id.tv_palmresult_tag)
        val palmView = itemView.findViewById<PalmLineImageView>(R.id.iv_palmresult_palm)
        val shareView = itemView.findViewById<ImageView>(R.id.iv_palmresult_share)
    }

    private inner class NormalResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val resultView = itemView.findViewById<TextView>(R.id.tv_palmresult_result)
        val palmView = itemView.findViewById<PalmLineImageView>(R.id.iv_palmresult_palm)
    }


    /**
     * Loading, hide-loading and empty states have no visible effect on this screen.
     */
    override fun showLoading() {

    }

    override fun hideLoading() {

    }

    override fun showEmpty() {

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * This is delivered on the main thread. It only ever hides the overlay; an event reporting no
     * subscription leaves the current visibility as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubscribeUpdateEvent(event: SubscribeUpdateEvent) {
        if (event.isSubscribed()) {
            findViewById<PalmBlurView>(R.id.bv_palmresult).visibility = View.GONE
        }
    }
}
