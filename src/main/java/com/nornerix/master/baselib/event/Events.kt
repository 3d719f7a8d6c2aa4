/*
 * Plain messages posted on the default EventBus; each carries at most a code and a flag.
 */
package com.nornerix.master.baselib.event

class PermissionResultEvent(val requestCode: Int, val isGranted: Boolean)

class PayFinishEvent

class SubscribeUpdateEvent(private val subscribed: Boolean) {
    fun isSubscribed() = subscribed
}
