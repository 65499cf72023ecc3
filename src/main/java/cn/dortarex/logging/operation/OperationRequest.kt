/*
 * Holds a recorded request: URI, method, headers, cookies, parameters, parts, body and creation
 * time. Headers and body are handed to AbstractOperationMessage. Operation.toString temporarily
 * swaps uri, headers, parameters, cookies and content, and measures duration from createdDate.
 */
package cn.dortarex.logging.operation

import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import java.net.URI
import java.util.Date

@JsonPropertyOrder("uri", "restUri", "uriVariables", "method", "headers",
    "cookies", "remoteUser", "parameters", "parts", "contentAsString", "createdDate", "createdDateStr")
open class OperationRequest constructor(
    var uri: URI = URI(""),
    var restUri: String = "",
    var uriVariables: Map<String, String> = emptyMap(),
    var method: HttpMethod = HttpMethod.GET,
    headers: HttpHeaders = HttpHeaders(),
    var cookies: Collection<RequestCookie> = emptyList(),
    var remoteUser: String = "",
    var parameters: Parameters = Parameters(),
    var parts: Collection<OperationRequestPart> = emptyList(),
    content: ByteArray = ByteArray(0),
    var createdDate: Date = Date()

) : AbstractOperationMessage(headers, content)
