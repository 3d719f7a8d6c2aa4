package com.nornerix.master.baselib.statistics

import com.nornerix.master.baselib.utils.LogUtils

/**
 * Stand-in for the analytics service, which is not rebuilt here: it writes each event to the log.
 */
object StatisticsHelper {
    fun upload(event: String, vararg params: String) {
        LogUtils.i("StatisticsHelper", "$event ${params.joinToString(",")}")
    }
}
