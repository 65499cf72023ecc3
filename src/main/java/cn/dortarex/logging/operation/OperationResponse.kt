/*
 * Holds a recorded response, with the status code defaulting to 200 and headers and body handed to
 * AbstractOperationMessage. Operation.toString temporarily swaps its content and stackTrace.
 */
package cn.dortarex.logging.operation

import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import java.util.Date

@JsonPropertyOrder("status", "headers", "contentAsString", "createdDate", "createdDateStr", "stackTrace")
class OperationResponse constructor(
    var statusCode: Int = HttpStatus.OK.value(),
    headers: HttpHeaders = HttpHeaders(),
    content: ByteArray = ByteArray(0),
    var createdDate: Date = Date(),
    var stackTrace: String = ""

) : AbstractOperationMessage(headers, content)
