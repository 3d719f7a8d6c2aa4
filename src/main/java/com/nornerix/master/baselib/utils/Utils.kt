package com.nornerix.master.baselib.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.FileOutputStream

object LogUtils {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}

object FileUtils {
    /** Writes PNG for a .png path, JPEG otherwise; a null bitmap writes nothing. */
    fun saveBitmap(path: String, bitmap: Bitmap?) {
        if (bitmap == null) return
        val format = if (path.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        FileOutputStream(path).use { bitmap.compress(format, 90, it) }
    }
}

object ImageUtils {
    private fun metrics(context: Context?) = (context?.resources ?: Resources.getSystem()).displayMetrics

    fun getScreenWidth(context: Context?) = metrics(context).widthPixels

    fun getScreenHeight(context: Context?) = metrics(context).heightPixels

    /** The largest power of two that keeps both sides at or above the requested ones. */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var size = 1
        while (options.outWidth / (size * 2) >= reqWidth && options.outHeight / (size * 2) >= reqHeight) {
            size *= 2
        }
        return size
    }
}
