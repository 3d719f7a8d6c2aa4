/*
 * A text view whose tap navigates through ARouter to the pay screen path, passing the value given
 * by setEntrance as the "entrance" extra.
 */
package com.nornerix.master.baselib.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter

/** Covers what needs a subscription; a tap opens the pay screen. */
class PalmBlurView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * Unset until setEntrance is called; the tap sends whatever it holds at that moment.
     */
    private var entrance = ""

    init {
        setOnClickListener {
            ARouter.getInstance().build("/module_pay/activity")
                .withString("entrance", entrance)
                .navigation()
        }
    }

    fun setEntrance(entrance: String) {
        this.entrance = entrance
    }
}
