/*
 * Lists the screen states PalmScanPresenter drives: camera binding, the decoded capture, loading,
 * result, retry, detection failure, pay prompt and reset.
 */
package com.nornerix.master.module_palm.scan

import android.graphics.Bitmap
import android.hardware.Camera
import com.nornerix.master.baselib.BaseView
import com.nornerix.master.baselib.bean.palm.IdentityResponse

interface PalmScanView : BaseView {
    fun showCapturedBitmap(captured: Bitmap?)
    fun showIdentityResult(result: IdentityResponse)
    fun showRetry()
    fun showDetectFailed()
    fun showLoading()
    fun bindCamera(camera: Camera?)
    fun resetView()
    fun showPayRequired()
}
