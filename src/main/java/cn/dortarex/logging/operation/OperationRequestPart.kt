package cn.dortarex.logging.operation

import org.springframework.http.HttpHeaders

/**
 * One part of a multipart request; submittedFileName is empty for a part that is no file.
 */
class OperationRequestPart constructor(
    var name: String = "",
    var submittedFileName: String = "",
    headers: HttpHeaders = HttpHeaders(),
    content: ByteArray = ByteArray(0)
) : AbstractOperationMessage(headers, content)
