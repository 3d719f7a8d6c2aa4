/*
 * Keeps one context; getContext throws if it is read before init.
 */
package com.nornerix.master.baselib

import android.content.Context

object ContextHolder {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }

    fun getContext(): Context = context
}
