package com.nornerix.master

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

/**
 * Stands in for the camera's lens, which Robolectric lacks: a picture taken hands over the test's
 * own JPEG.
 */
@Implements(Camera::class)
class ShadowLensCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shutter?.onShutter()
        jpeg?.onPictureTaken(picture, camera)
    }

    companion object {
        var picture = ByteArray(0)
    }
}
