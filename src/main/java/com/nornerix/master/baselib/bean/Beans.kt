/*
 * S3ImageInfo names an uploaded S3 object and its size; UploadImageInfo describes a local file to
 * upload.
 */
package com.nornerix.master.baselib.bean

import java.io.File
import java.io.Serializable

class S3ImageInfo : Serializable {
    var bucket: String? = null
    var key: String? = null
    var width = 0
    var height = 0
}

class UploadImageInfo {
    var file: File? = null
    var width = 0
    var height = 0
    var type = 0
}
