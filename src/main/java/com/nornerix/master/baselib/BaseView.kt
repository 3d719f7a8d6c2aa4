/*
 * What a presenter may ask of any screen: its context.
 */
package com.nornerix.master.baselib

import android.content.Context

interface BaseView {
    val context: Context
}
