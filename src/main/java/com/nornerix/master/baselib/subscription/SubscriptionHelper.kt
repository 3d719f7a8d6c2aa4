/*
 * Answers whether the user is subscribed by asking SubscriptionManager.
 */
package com.nornerix.master.baselib.subscription

import com.nornerix.master.baselib.billing.SubscriptionManager

/** Another name for SubscriptionManager. */
object SubscriptionHelper {
    fun isSubscribed() = SubscriptionManager.isSubscribed()
}
