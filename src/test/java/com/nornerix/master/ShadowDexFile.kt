/*
 * Makes DexFile's constructor and close do nothing, and makes entries return a class name for each
 * file in the ARouter routes package on the test class path.
 */
package com.nornerix.master

import dalvik.system.DexFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.Collections
import java.util.Enumeration

/** Stands in for the device's dex listing, which Robolectric lacks: it lists ARouter's routes. */
@Implements(DexFile::class)
class ShadowDexFile {
    @Implementation
    fun __constructor__(fileName: String) {
    }

    @Implementation
    fun entries(): Enumeration<String> {
        // Throws if that package is not a plain directory on the class path.
        val dir = File(javaClass.classLoader!!.getResource("com/alibaba/android/arouter/routes")!!.toURI())
        return Collections.enumeration(dir.list()!!.map { "com.alibaba.android.arouter.routes." + it.removeSuffix(".class") })
    }

    @Implementation
    fun close() {
    }
}
