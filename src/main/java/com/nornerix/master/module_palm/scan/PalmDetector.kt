package com.nornerix.master.module_palm.scan

import android.graphics.Bitmap
import android.graphics.Color

/** The palm check: a third of a 20×20 grid of samples at least must be skin-coloured. */
object PalmDetector {
    private const val GRID = 20

    fun detect(bitmap: Bitmap): Boolean {
        var skin = 0
        for (i in 0 until GRID) {
            for (j in 0 until GRID) {
                val c = bitmap.getPixel(bitmap.width * (2 * i + 1) / (2 * GRID), bitmap.height * (2 * j + 1) / (2 * GRID))
                if (isSkin(Color.red(c), Color.green(c), Color.blue(c))) skin++
            }
        }
        return skin * 3 >= GRID * GRID
    }

    /** A common RGB skin rule: red above green and blue, not grey, not too dark. */
    private fun isSkin(r: Int, g: Int, b: Int) =
        r > 95 && g > 40 && b > 20 && r > g && r > b && r - minOf(g, b) > 15
}
