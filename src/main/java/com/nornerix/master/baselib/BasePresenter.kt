/*
 * Holds the screen attached by BaseMVPActivity, which is null before attach and after destroy, and
 * offers empty lifecycle hooks for subclasses to override.
 */
package com.nornerix.master.baselib

import com.nornerix.master.baselib.event.PermissionResultEvent

abstract class BasePresenter<V : BaseView> {
    private var view: V? = null

    @Suppress("UNCHECKED_CAST")
    fun attachView(view: BaseView?) {
        this.view = view as V?
    }

    fun getView(): V? = view

    open fun onStart() {
    }

    open fun onStop() {
    }

    open fun onPermissionRequest(event: PermissionResultEvent) {
    }
}
