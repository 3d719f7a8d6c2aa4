/*
 * execute hands a task to the worker pool; runOnUiThread queues it for the main thread.
 */
package com.nornerix.master.baselib.manager

import com.nornerix.master.baselib.thread.ThreadExecutor

/** Another name for ThreadExecutor. */
object ThreadManager {
    fun execute(task: Runnable) = ThreadExecutor.runOnWorkThread(task)

    fun runOnUiThread(task: Runnable) = ThreadExecutor.runOnMainThread(task)
}
