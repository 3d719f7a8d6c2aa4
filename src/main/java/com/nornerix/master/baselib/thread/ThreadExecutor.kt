/*
 * Runs tasks on a shared cached pool, or posts them to the main looper to run later, even when
 * called from the main thread.
 */
package com.nornerix.master.baselib.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object ThreadExecutor {
    private val workers = Executors.newCachedThreadPool()

    fun runOnWorkThread(task: Runnable) {
        workers.execute(task)
    }

    fun runOnMainThread(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }
}
