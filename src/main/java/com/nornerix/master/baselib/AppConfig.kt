package com.nornerix.master.baselib

/**
 * The app's settings. The palm API and S3 bases point at this machine, where the stand-in server
 * of stubs/ answers; a run or test may point them at another port.
 */
object AppConfig {
    var apiBaseUrl = "http://127.0.0.1:8099/"
    var s3BaseUrl = "http://127.0.0.1:8099/"

    fun getContext() = ContextHolder.getContext()

    fun isPayEnabled() = true
}
