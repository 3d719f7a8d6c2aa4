/*
 * Runs a palm-scanning screen: it waits for two permissions, opens and sets up the back camera for
 * the view, takes a still, then decodes and rotates it on a worker thread. On request it crops,
 * checks, uploads and submits the still for a palm reading. The capture path runs takePicture,
 * then PictureTakenCallback, then decodeCapturedImage, which stores capturedBitmap. startAnalysis
 * then hands a copy of that bitmap to PalmAnalysisTask. displayOrientation and cropOffset are
 * shared state read by the decode step and the task. EventBus results for permissions and payment
 * feed back into this flow.
 */
package com.nornerix.master.module_palm.scan

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.Camera
import android.text.TextUtils
import android.view.Surface
import com.alibaba.android.arouter.launcher.ARouter
import com.nornerix.master.baselib.AppConfig
import com.nornerix.master.baselib.BasePresenter
import com.nornerix.master.baselib.R
import com.nornerix.master.baselib.bean.S3ImageInfo
import com.nornerix.master.baselib.bean.UploadImageInfo
import com.nornerix.master.baselib.bean.palm.IdentityRequest
import com.nornerix.master.baselib.bean.palm.IdentityResponse
import com.nornerix.master.baselib.billing.SubscriptionManager
import com.nornerix.master.baselib.event.PayFinishEvent
import com.nornerix.master.baselib.event.PermissionResultEvent
import com.nornerix.master.baselib.manager.PermissionManager
import com.nornerix.master.baselib.manager.ThreadManager
import com.nornerix.master.baselib.utils.FileUtils
import com.nornerix.master.baselib.utils.ImageUtils
import com.nornerix.master.baselib.utils.LogUtils
import com.nornerix.master.module_network.BaseObserver
import com.nornerix.master.module_network.NetworkClient
import com.nornerix.master.module_network.RxSchedulers
import com.nornerix.master.module_palm.S3Uploader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.io.File

class PalmScanPresenter : BasePresenter<PalmScanView>() {
    val logTag = "PalmScanPresenter"

    /**
     * decodeCapturedImage writes the rotated full capture here; PalmAnalysisTask saves its cropped
     * image to scaledImagePath and uploads from that file.
     */
    val palmImagePath = AppConfig.getContext().externalCacheDir?.getPath() + File.separator + "palm.jpg"
    val scaledImagePath = AppConfig.getContext().externalCacheDir?.getPath() + File.separator + "scale.jpg"

    /**
     * Written on a ThreadManager worker by decodeCapturedImage, read by startAnalysis, and
     * recycled by clearCapturedBitmap.
     */
    var capturedBitmap: Bitmap? = null
    /**
     * Stays 0 until onStart reads it.
     */
    var cropOffset = 0// 裁剪顶边偏移
        private set
    /**
     * Set by configureCamera; the decoded still is rotated by the same degrees as the preview.
     */
    var displayOrientation = 0 // 相机显示角度
        private set
    private var cameraParameters: Camera.Parameters? = null
    private var camera: Camera? = null

    /**
     * Blocks overlapping captures until the picture callback runs or takePicture throws.
     */
    private var canCapture = true

    override fun onStart() {
        EventBus.getDefault().register(this)
        // Falls back to 0 when no view or context is attached.
        cropOffset = getView()?.context?.resources?.getDimensionPixelSize(R.dimen.change_168px) ?: 0
    }

    override fun onStop() {
        // Each stop releases the camera and ends the EventBus subscription, so no permission or
        // pay events reach a stopped presenter.
        camera?.stopPreview()
        camera?.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Asks for permission 2 first and then permission 1, one at a time. Each grant comes back
     * through onPermissionRequest, which calls this method again, so the chain ends in openCamera
     * once both are held.
     */
    fun checkPermissionsAndStart() {
        when {
            !PermissionManager.hasPermission(2) -> PermissionManager.requestPermission(getView()?.context as Activity, 2)
            !PermissionManager.hasPermission(1) -> PermissionManager.requestPermission(getView()?.context as Activity, 1)
            // 权限都已授予，可以调起相机了
            else -> openCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
        }
    }

    fun takePicture() {
        System.gc()
        System.gc()
        if(!canCapture) return
        camera?.let { c ->
            try {
                // Cleared before the call so a second tap returns early; the catch restores it,
                // since no callback arrives when takePicture throws.
                canCapture = false
                c.takePicture(ShutterNoopCallback, null, PictureTakenCallback(c, this))
            } catch (e: Exception) {
                canCapture = true
            }
        }
    }


    @Subscribe
    fun onPayFinish(event: PayFinishEvent) {
        // Reached after the pay screen: a user who is still unsubscribed sees the pay prompt,
        // otherwise analysis resumes with the stored capture.
        if(!SubscriptionManager.isSubscribed()) {
            getView()?.showPayRequired()
        } else {
            startAnalysis()
        }
    }

    fun startAnalysis() {
        // With payment enabled and no subscription, this opens the pay route and returns;
        // onPayFinish calls this method again. Without a stored capture, nothing happens and no
        // loading is shown.
        if(AppConfig.isPayEnabled() && !SubscriptionManager.isSubscribed()) {
            ARouter.getInstance().build("/module_pay/activity")
                .withString("entrance", "1")
                .navigation()
            return
        }
        capturedBitmap?.let {
            getView()?.showLoading()
            // The task gets its own copy, as clearCapturedBitmap may recycle this one meanwhile.
            ThreadManager.execute(PalmAnalysisTask(it.copy(it.config, false), this))
        }
    }

    /**
     * First decodes only the bounds, so that calculateInSampleSize can pick a sample size from the
     * screen size. The full RGB_565 decode follows, then rotation, a save, and a post to the view.
     * On an exception the stack trace is printed and the view is not updated.
     */
    private fun decodeCapturedImage(data: ByteArray?) {
        ThreadManager.execute(Runnable {
            try {
                // 位图读取太占用内存，需要对位图进行内存优化，inSampleSize
                val screenWidth = ImageUtils.getScreenWidth(getView()?.context)
                val screenHeight = ImageUtils.getScreenHeight(getView()?.context)
                val op = BitmapFactory.Options()
                op.inPreferredConfig = Bitmap.Config.RGB_565
                op.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(data, 0, data?.size ?: 0, op)
                op.inSampleSize = ImageUtils.calculateInSampleSize(op, screenWidth, screenHeight)
                op.inJustDecodeBounds = false
                capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data?.size ?: 0, op)
                capturedBitmap = rotateBitmap(capturedBitmap, displayOrientation.toFloat())
                FileUtils.saveBitmap(palmImagePath, capturedBitmap)
                ThreadManager.runOnUiThread(Runnable { getView()?.showCapturedBitmap(capturedBitmap) })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Returns null for null input. Otherwise createBitmap returns a new filtered bitmap fitted to
     * the rotated bounds, so width and height swap for 90 or 270.
     */
    private fun rotateBitmap(bitmap: Bitmap?, orientationDegree: Float): Bitmap? {
        if (bitmap == null) return null
        val matrix = Matrix()
        matrix.postRotate(orientationDegree)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Returns false only when Camera.open or bindCamera throws. It also returns true when no
     * camera has that facing, and then nothing is opened.
     */
    private fun openCamera(id: Int): Boolean {
        if(hasCameraFacing(id)) {
            try {
                camera = Camera.open(id)
                getView()?.bindCamera(camera)
                configureCamera(camera)
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }
        return true
    }

    /**
     * Returns false when the device reports no cameras or none with this facing.
     */
    private fun hasCameraFacing(facing: Int): Boolean {
        val info = Camera.CameraInfo()
        for (index in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(index, info)
            if (info.facing == facing) {
                return true
            }
        }
        return false
    }

    /**
     * Every setting goes on one Parameters object that is applied in a single assignment. An
     * exception before that assignment therefore leaves the camera's earlier parameters in place.
     */
    private fun configureCamera(camera: Camera?) {
        if(camera != null) {
            try {
                cameraParameters = camera.parameters
                cameraParameters?.previewFormat = ImageFormat.NV21
                val screenWidth = ImageUtils.getScreenWidth(getView()?.context)
                val screenHeight = ImageUtils.getScreenHeight(getView()?.context)
                val previewSizes = cameraParameters!!.supportedPreviewSizes
                val previewSize = findBestSize(screenWidth, screenHeight, previewSizes)
                if(previewSize != null) {
                    cameraParameters?.setPreviewSize(previewSize.width, previewSize.height)
                }

                val pictureSizes = cameraParameters!!.supportedPictureSizes
                val pictureSize = findBestSize(screenWidth, screenHeight, pictureSizes)
                if(pictureSize != null) {
                    cameraParameters?.setPictureSize(pictureSize.width, pictureSize.height)
                }
                cameraParameters?.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                camera.parameters = cameraParameters
                displayOrientation = computeDisplayOrientation(getView()?.context as Activity)
                camera.setDisplayOrientation(displayOrientation)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the first exact width-by-height match, or else the size whose ratio is nearest
     * width/height, or null for an empty list. minDiff starts at the target itself.
     * configureCamera passes the screen width as height: on a 1080x2340 screen the target is about
     * 2.167, so 1920x1080 (diff 0.389) is taken, and a later 2340x1080 replaces it and ends the
     * loop.
     */
    private fun findBestSize(height: Int, width: Int, sizes: List<Camera.Size>): Camera.Size? {
        var bestSize: Camera.Size? = null
        val targetRatio = width.toDouble() / height.toDouble()
        var minDiff = targetRatio
        for (size in sizes) {
            if (size.width == width && size.height == height) {
                bestSize = size
                break
            }
            val ratio = size.width.toDouble() / size.height.toDouble()
            if (Math.abs(ratio - targetRatio) < minDiff) {
                minDiff = Math.abs(ratio - targetRatio)
                bestSize = size
            }
        }
        return bestSize
    }

    /**
     * Always reads camera 0's info. Example: a back camera with orientation 90 at rotation 90
     * gives (90 - 90 + 360) % 360 = 0; a front camera with orientation 270 at rotation 0 gives
     * (360 - 270) % 360 = 90.
     */
    private fun computeDisplayOrientation(activity: Activity): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(0, info)
        val windowManager = activity.windowManager
        val rotation = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }

    @Subscribe
    override fun onPermissionRequest(event: PermissionResultEvent) {
        // A denied result ends the chain, and the camera stays closed.
        if ((event.requestCode == 2 || event.requestCode == 1) && event.isGranted) { // 有一个权限申请成功，就再检查一次
            checkPermissionsAndStart()
        }
    }

    /**
     * After this, startAnalysis does nothing until the next capture is decoded.
     */
    fun clearCapturedBitmap() {
        capturedBitmap?.recycle()
        capturedBitmap = null
        getView()?.resetView()
    }

    private object ShutterNoopCallback : Camera.ShutterCallback {
        override fun onShutter() {
        }
    }

    /**
     * The preview stops after a still, so it is restarted first. canCapture returns as soon as
     * decoding is queued, before the bitmap exists.
     */
    private class PictureTakenCallback(
            private val camera: Camera,
            private val presenter: PalmScanPresenter
    ) : Camera.PictureCallback {
        override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
            this.camera.startPreview()
            presenter.decodeCapturedImage(data)
            presenter.canCapture = true
        }
    }

    /**
     * Detect-failure and upload-failure updates are posted through runOnUiThread, while the
     * identify callbacks rely on the RxSchedulers.ioToMain composition.
     */
    private class PalmAnalysisTask(
            private val bitmap: Bitmap,
            private val presenter: PalmScanPresenter
    ) : Runnable {
        override fun run() {
            LogUtils.i(presenter.logTag, "分析图片")

            // 1. 裁剪图片
            val scaled = if(presenter.cropOffset + bitmap.width > bitmap.height) {
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height)
            } else {
                Bitmap.createBitmap(bitmap, 0, presenter.cropOffset, bitmap.width, bitmap.width)
            }
            // The upload reads this file, so it must be saved first.
            FileUtils.saveBitmap(presenter.scaledImagePath, scaled)
            // 2. 识别是否手掌
            if(PalmDetector.detect(scaled)) {
                // 3. 开始分析
                LogUtils.i(presenter.logTag, "上传到亚马逊S3")
                val scaledFile = File(presenter.scaledImagePath)
                val scaledImageInfo = UploadImageInfo()
                        .apply {
                            file = scaledFile
                            width = scaled.width
                            height = scaled.height
                            type = 1
                        }
                S3Uploader.upload(scaledImageInfo, object : S3Uploader.UploadListener {
                    override fun onSuccess(info: S3ImageInfo, scaledUploadUrl: String) {
                        LogUtils.i(presenter.logTag, "请求手相接口")
                        val identityRequest = IdentityRequest()
                        identityRequest.hand_img = info
                        identityRequest.time_limit = false
                        NetworkClient.getPalmApi()
                                .identify(identityRequest)
                                .compose(RxSchedulers.ioToMain())
                                .subscribe(object : BaseObserver<IdentityResponse>() {
                                    override fun onResult(result: IdentityResponse) {
                                        // DECTECT_FAIL is matched exactly and checked before
                                        // isSuccess; a null status_result leads to showRetry.
                                        if(TextUtils.equals(result.status_result?.status_code, "DECTECT_FAIL")) {// 识别失败
                                            presenter.getView()?.showDetectFailed()
                                        } else {
                                            if(result.status_result?.isSuccess == true) {
                                                presenter.getView()?.showIdentityResult(result)
                                            } else {
                                                presenter.getView()?.showRetry()
                                            }
                                        }
                                    }

                                    override fun onFailure() {
                                        presenter.getView()?.showRetry()
                                    }

                                    override fun onError() {
                                        presenter.getView()?.showRetry()
                                    }
                                })
                    }

                    override fun onProgress(percent: Int) {
                    }

                    override fun onFailure(errorCode: Int) {
                        ThreadManager.runOnUiThread(Runnable { presenter.getView()?.showRetry() })
                    }
                })
            } else {
                ThreadManager.runOnUiThread(Runnable { presenter.getView()?.showDetectFailed() })
            }
        }
    }

}
