/*
 * Copies the "handleinfos" intent extra into PalmResultActivity.handleInfos when ARouter injects
 * the activity.
 */
package com.nornerix.master.module_palm.result

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

import com.nornerix.master.baselib.bean.palm.HandleInfo

import java.util.ArrayList

class `PalmResultActivity$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null

    override fun inject(target: Any) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        val activity = target as PalmResultActivity
        // An absent extra yields null, which leaves the result list empty.
        activity.handleInfos =
            activity.intent.getSerializableExtra("handleinfos") as ArrayList<HandleInfo>?

    }

}
