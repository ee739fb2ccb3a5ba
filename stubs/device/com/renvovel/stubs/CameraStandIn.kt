// Stand-in for the device's camera: Robolectric's camera shadow, which also remembers the camera
// whose preview callback was set last, so a run can feed it a preview frame.
package com.renvovel.stubs

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
@Implements(Camera::class)
class CameraStandIn : ShadowCamera() {
    @RealObject lateinit var camera: Camera

    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        if (cb != null) last = this
    }

    companion object {
        @Volatile var last: CameraStandIn? = null
    }
}
