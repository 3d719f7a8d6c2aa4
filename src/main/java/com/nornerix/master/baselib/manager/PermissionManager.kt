/*
 * Checks and requests one permission chosen by code, passing the code on as the request code, so
 * the same code comes back in the PermissionResultEvent.
 */
package com.nornerix.master.baselib.manager

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.nornerix.master.baselib.AppConfig

/** Permissions by code: 1 is the camera, 2 external storage. */
object PermissionManager {
    /**
     * Any code other than 1, not only 2, maps to storage.
     */
    private fun permission(code: Int) =
        if (code == 1) Manifest.permission.CAMERA else Manifest.permission.WRITE_EXTERNAL_STORAGE

    fun hasPermission(code: Int) =
        AppConfig.getContext().checkSelfPermission(permission(code)) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(activity: Activity, code: Int) {
        activity.requestPermissions(arrayOf(permission(code)), code)
    }
}
