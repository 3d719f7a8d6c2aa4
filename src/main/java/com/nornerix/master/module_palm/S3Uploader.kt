/*
 * Uploads one image and reports through the listener. Every path ends in exactly one onSuccess or
 * onFailure call, and onProgress(100) comes only just before success.
 */
package com.nornerix.master.module_palm

import com.nornerix.master.baselib.AppConfig
import com.nornerix.master.baselib.bean.S3ImageInfo
import com.nornerix.master.baselib.bean.UploadImageInfo
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import java.util.UUID

/** Puts an image into S3 (PUT <s3 base>/<bucket>/<key>) on the calling thread. */
object S3Uploader {
    private const val BUCKET = "palm"

    interface UploadListener {
        fun onSuccess(info: S3ImageInfo, scaledUploadUrl: String)
        fun onProgress(percent: Int)
        /** errorCode is the HTTP status, or -1 when no answer came. */
        fun onFailure(errorCode: Int)
    }

    fun upload(info: UploadImageInfo, listener: UploadListener) {
        val file = info.file ?: return listener.onFailure(-1)
        // A fresh key for each upload: for example, type 2 gives "2/" followed by a random UUID
        // and ".jpg".
        val key = "${info.type}/${UUID.randomUUID()}.jpg"
        val url = AppConfig.s3BaseUrl + BUCKET + "/" + key
        val request = Request.Builder().url(url).put(RequestBody.create(MediaType.parse("image/jpeg"), file)).build()
        try {
            // use closes the response; the return inside its inline lambda leaves upload only
            // after that close.
            OkHttpClient().newCall(request).execute().use {
                if (!it.isSuccessful) return listener.onFailure(it.code())
            }
        } catch (e: IOException) {
            return listener.onFailure(-1)
        }
        listener.onProgress(100)
        // The returned info records the bucket and key, not the URL, together with the caller's
        // width and height.
        listener.onSuccess(S3ImageInfo().apply {
            bucket = BUCKET
            this.key = key
            width = info.width
            height = info.height
        }, url)
    }
}
