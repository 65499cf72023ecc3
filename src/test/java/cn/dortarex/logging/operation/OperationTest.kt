/*
 * Builds one Operation by hand and checks what toString(config) renders under different
 * RequestLoggingConfig settings: the HTTP and JSON forms, pretty printing, masking and the
 * restoring of masked values afterwards, and left-out bodies and trace. It also checks
 * RequestLogging's duration and its date strings, including under parallel use.
 */
package cn.dortarex.logging.operation

import cn.dortarex.logging.*
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URI
import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import org.springframework.http.*

class OperationTest {

    private val n = Operation.LINE_SEPARATOR

    // Dates 1000 and 1250 ms give a 250 ms duration; the token sits in both the URI query and the
    // parameters.
    private fun operation(body: String = """{"a":1}""", trace: String = "boom") = Operation("Orders", "get", OperationRequest(
        URI("http://h/orders/7?token=secret&q=x"), "/orders/{id}", mapOf("id" to "7"), HttpMethod.POST,
        HttpHeaders().apply { set("Authorization", "secret"); contentType = MediaType.APPLICATION_JSON },
        parameters = Parameters().apply { put("token", listOf("secret")) }, content = body.toByteArray(), createdDate = Date(1000)
    ), OperationResponse(404, HttpHeaders().apply { contentType = MediaType.TEXT_PLAIN }, "missing".toByteArray(), Date(1250), trace))

    @Test
    fun httpForm() {
        // With format off the form starts with no separator, and 404 is rendered with its reason
        // phrase Not Found.
        assertEquals(listOf("Orders.get 250ms", "POST /orders/7?token=secret&q=x HTTP/1.1", "Authorization: secret",
            "Content-Type: application/json", "", """{"a":1}""", "", "HTTP/1.1 404 Not Found", "Content-Type: text/plain", "",
            "missing", "", "boom").joinToString(n), operation().toString(RequestLoggingConfig()))
    }

    @Test
    fun jsonForm() {
        val log = operation().toString(RequestLoggingConfig(logFormat = LogFormat.JSON, format = true))
        assertTrue(log.startsWith("$n{$n  \"collectionName\" : \"Orders\""))
        val request = ObjectMapper().readTree(log)["request"]
        assertEquals("uri restUri uriVariables method headers cookies remoteUser parameters parts contentAsString createdDate",
            request.fieldNames().asSequence().joinToString(" "))
        assertEquals(dateFormat.format(Date(1000)), request["createdDate"].asText())
    }

    @Test
    fun formatPrettyPrintsOnlyValidJsonBodies() {
        assertTrue(operation().toString(RequestLoggingConfig(format = true)).contains("$n$n{$n  \"a\" : 1$n}$n$n"))
        // The body {a is not valid JSON, so reading it fails and it is logged as sent.
        assertTrue(operation("{a").toString(RequestLoggingConfig(format = true)).contains("$n$n{a$n"))
    }

    @Test
    fun maskedValuesAppearNowhereAndAreRestored() {
        val operation = operation("token=secret")
        operation.request.headers.contentType = MediaType.APPLICATION_FORM_URLENCODED
        operation.request.cookies = listOf(RequestCookie("SESSION", "secret"))
        for (logFormat in LogFormat.values()) {
            // The lower-case name authorization is enough to mask the Authorization header.
            val log = operation.toString(RequestLoggingConfig(listOf("authorization", "Cookie"), listOf("token"), logFormat = logFormat))
            assertTrue(log, !log.contains("secret") && log.contains("******"))
        }
        assertEquals("secret", operation.request.headers.getFirst("Authorization"))
        assertEquals("secret secret token=secret", operation.request.run { "${parameters["token"]!![0]} ${cookies.single().value} $contentAsString" })
        assertTrue(operation.request.uri.toString().endsWith("?token=secret&q=x"))
    }

    @Test
    fun excludedBodiesAndTraceAreUnrecordedUnlessEmpty() {
        val config = RequestLoggingConfig(includeRequestBody = false, includeResponseBody = false, includeTrace = false)
        // Three unrecorded parts, request body, response body and trace, split the text into four
        // pieces.
        assertEquals(4, operation().toString(config).split("unrecorded").size)
        // With an empty request body and trace only the response body is marked, giving two
        // pieces.
        assertEquals(2, operation("", "").toString(config).split("unrecorded").size)
    }

    @Test
    fun requestLoggingGivesDurationAndDates() {
        // Dates 1000 and 1500 give a 500 ms duration.
        val logging = RequestLogging().apply { createdDate = 1000; endDate = 1500 }
        assertEquals("500 ${dateFormat.format(Date(1000))} ${dateFormat.format(Date(1500))}",
            "${logging.duration} ${logging.createdDateStr} ${logging.endDateStr}")
        val dates = (1L..3000).map { RequestLogging().apply { createdDate = it * 987654321 } }
        // Formatting 3000 dates on a parallel stream must give the same strings as in order, since
        // a shared SimpleDateFormat is not safe across threads.
        assertTrue(dates.map { it.createdDateStr } == dates.parallelStream().map { it.createdDateStr }.toList())
    }
}
