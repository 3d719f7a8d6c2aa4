package com.nornerix.master.baselib.billing

import com.nornerix.master.baselib.event.SubscribeUpdateEvent
import org.greenrobot.eventbus.EventBus
import stubs.billing.BillingService

/** Asks the billing service; posts SubscribeUpdateEvent when its answer changes. */
object SubscriptionManager {
    init {
        BillingService.listener = { EventBus.getDefault().post(SubscribeUpdateEvent(it)) }
    }

    fun isSubscribed() = BillingService.isPaid()

    fun subscribe() = BillingService.purchase()
}
