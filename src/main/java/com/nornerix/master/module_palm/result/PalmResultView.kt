/*
 * What the result screen can show: a loading state or an empty one.
 */
package com.nornerix.master.module_palm.result

import com.nornerix.master.baselib.BaseView

interface PalmResultView : BaseView {
    fun showLoading()
    fun hideLoading()
    fun showEmpty()
}
