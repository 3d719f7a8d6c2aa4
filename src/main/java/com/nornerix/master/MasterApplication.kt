/*
 * Prepares app-wide state at launch: it stores the application context for later lookups, starts
 * ARouter, and registers the result and pay screens under their paths by hand, so ARouter
 * navigation to those paths resolves.
 */
package com.nornerix.master

import android.app.Application
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.launcher.ARouter
import com.nornerix.master.baselib.ContextHolder
import com.nornerix.master.module_palm.result.PalmResultActivity
import com.nornerix.master.module_pay.PayActivity

class MasterApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Comes first so that any later AppConfig.getContext call finds the context already set.
        ContextHolder.init(this)
        ARouter.init(this)
        addRoute("/module_palm/result", "module_palm", PalmResultActivity::class.java)
        addRoute("/module_pay/activity", "module_pay", PayActivity::class.java)
    }

    private fun addRoute(path: String, group: String, activity: Class<*>) {
        ARouter.getInstance().addRouteGroup {
            it[path] = RouteMeta.build(RouteType.ACTIVITY, activity, path, group, -1, Int.MIN_VALUE)
        }
    }
}
