package cn.dortarex.logging.operation

import org.springframework.http.HttpStatus

/**
 * The HTTP form of an operation: its collectionName, name and duration, the request and the
 * response as they cross the wire, then the stack trace when one is recorded.
 */
object HttpOperation {

    /**
     * With format true the form starts on its own line after the log prefix, as the JSON form does.
     */
    @JvmStatic
    fun toString(operation: Operation, format: Boolean): String {
        val request = operation.request
        val response = operation.response
        val reasonPhrase = HttpStatus.values().find { it.value() == response.statusCode }?.reasonPhrase ?: ""
        val lines = listOf("${operation.collectionName}.${operation.name} ${operation.duration}ms") +
            message("${request.method} ${request.uri.rawPath}${request.uri.rawQuery?.let { "?$it" } ?: ""} HTTP/1.1", request) +
            message("HTTP/1.1 ${response.statusCode} $reasonPhrase", response) +
            response.stackTrace
        return (if (format) Operation.LINE_SEPARATOR else "") + lines.joinToString(Operation.LINE_SEPARATOR).trimEnd()
    }

    /**
     * The start line, a line per header, a blank line, the body and a blank line.
     */
    private fun message(startLine: String, message: AbstractOperationMessage) = listOf(startLine) +
        message.headers.map { (name, values) -> "$name: ${values.joinToString(", ")}" } + "" + message.contentAsString + ""
}
