/*
 * Ties a screen to the presenter it creates in onCreate. The presenter gets the screen attached,
 * sees onStart and onStop, and is detached on destroy. Permission answers are not passed to the
 * presenter here; they are posted on the default EventBus as a PermissionResultEvent.
 */
package com.nornerix.master.baselib

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.nornerix.master.baselib.event.PermissionResultEvent
import org.greenrobot.eventbus.EventBus

/** A screen with a presenter, to which it hands its lifecycle and permission answers. */
abstract class BaseMVPActivity : Activity(), BaseView {
    private var presenter: BasePresenter<*>? = null

    override val context: Context
        get() = this

    abstract fun createPresenter(): BasePresenter<*>

    fun getPresenter(): BasePresenter<*>? = presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter().also { it.attachView(this) }
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, getPresenter still returns the presenter, but the presenter's getView
        // returns null.
        presenter?.attachView(null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, which Android gives when the request is cancelled, counts as
        // denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        EventBus.getDefault().post(PermissionResultEvent(requestCode, granted))
    }
}
