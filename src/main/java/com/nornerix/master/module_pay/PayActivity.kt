/*
 * A pay screen with one subscribe button: a tap starts a purchase through SubscriptionManager and
 * closes the screen. The entrance extra is only logged.
 */
package com.nornerix.master.module_pay

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import com.nornerix.master.baselib.R
import com.nornerix.master.baselib.billing.SubscriptionManager
import com.nornerix.master.baselib.event.PayFinishEvent
import com.nornerix.master.baselib.utils.LogUtils
import org.greenrobot.eventbus.EventBus

/** PayFinishEvent goes out once this screen is gone, when the one that opened it listens again. */
class PayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.i("PayActivity", "entrance " + intent.getStringExtra("entrance"))
        setContentView(Button(this).apply {
            setText(R.string.pay_subscribe)
            setOnClickListener {
                SubscriptionManager.subscribe()
                finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the screen is destroyed only to be recreated, so no event goes
        // out in that case.
        if (isFinishing) EventBus.getDefault().post(PayFinishEvent())
    }
}
