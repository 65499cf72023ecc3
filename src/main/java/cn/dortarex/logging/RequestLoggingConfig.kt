package cn.dortarex.logging

import java.text.SimpleDateFormat

/**
 * The date format of the JSON form. Z appends the zone offset, such as +0800.
 */
val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ")

/**
 * What Operation.toString(config) masks, pretty-prints (format), leaves out and in which form.
 * Header names match in any case, parameter names as written.
 */
open class RequestLoggingConfig(
    var encryptHeaders: Collection<String> = emptyList(),
    var encryptParameters: Collection<String> = emptyList(),
    var format: Boolean = false,
    var includeRequestBody: Boolean = true,
    var includeResponseBody: Boolean = true,
    var includeTrace: Boolean = true,
    var logFormat: LogFormat = LogFormat.HTTP
)
