package com.nornerix.master.baselib.bean.palm

import com.nornerix.master.baselib.bean.S3ImageInfo
import java.io.Serializable

/** One palm line: its score, its reading and its path as x, y pairs in scale.jpg pixels. */
class HandleInfo : Serializable {
    var hand_line: String? = null
    var totalScore = 0f
    var contents: ArrayList<String>? = null
    var points: ArrayList<ArrayList<Float>>? = null
}

class IdentityRequest {
    var hand_img: S3ImageInfo? = null
    var time_limit = false
}

class IdentityResponse {
    var status_result: StatusResult? = null
    var handle_infos: ArrayList<HandleInfo>? = null
}

class StatusResult {
    var status_code: String? = null
    var isSuccess = false
}
