/*
 * Renders a result card for sharing: the photo with its overlays on top and the four texts wrapped
 * below it on white. The card is saved as share.jpg in the external cache and sent through a
 * chooser.
 */
package com.nornerix.master.module_palm.result

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import com.nornerix.master.baselib.BasePresenter
import com.nornerix.master.baselib.utils.FileUtils
import java.io.File

class PalmResultPresenter : BasePresenter<PalmResultView>() {
    /** Draws the photo, its overlays and the texts into share.jpg and offers it to other apps. */
    fun share(
        bitmap: Bitmap?, lifeText: CharSequence, businessText: CharSequence, loveText: CharSequence,
        tagText: CharSequence, overlays: ArrayList<Bitmap?>
    ) {
        // Does nothing if the screen is gone or there is no photo.
        val context = getView()?.context ?: return
        if (bitmap == null) return
        // Text size scales with the photo: a 1000-pixel-wide photo gets 50-pixel text.
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = bitmap.width / 20f }
        val text = listOf(lifeText, businessText, loveText, tagText).joinToString("\n")
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, bitmap.width).build()
        // The text's laid-out height is added below the photo: a 1000×1500 photo with 300 pixels
        // of text gives a 1000×1800 image.
        val image = Bitmap.createBitmap(bitmap.width, bitmap.height + layout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        overlays.filterNotNull().forEach { canvas.drawBitmap(it, null, Rect(0, 0, bitmap.width, bitmap.height), null) }
        canvas.translate(0f, bitmap.height.toFloat())
        layout.draw(canvas)
        val file = File(context.externalCacheDir, "share.jpg")
        FileUtils.saveBitmap(file.path, image)
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.nornerix.master.fileprovider", file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, null))
    }
}
