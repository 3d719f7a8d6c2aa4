/*
 * Keeps overlay bitmaps and draws each one after the image, stretched over the drawable's bounds.
 */
package com.nornerix.master.module_palm.result

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageView

/** The palm photo with overlays of its size drawn over it. */
class PalmLineImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var overlays: List<Bitmap> = emptyList()

    fun setData(bitmap: Bitmap?) = setDatas(arrayListOf(bitmap))

    fun setDatas(bitmaps: ArrayList<Bitmap?>) {
        // Null entries are dropped, so setData(null) clears all overlays.
        overlays = bitmaps.filterNotNull()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val image = drawable ?: return
        // Padding and imageMatrix place the overlays exactly where the image was drawn, whatever
        // its scale type.
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.concat(imageMatrix)
        overlays.forEach { canvas.drawBitmap(it, null, image.bounds, null) }
    }
}
