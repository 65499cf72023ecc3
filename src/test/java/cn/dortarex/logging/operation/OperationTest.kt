package cn.dortarex.logging.operation

import cn.dortarex.logging.LogFormat
import cn.dortarex.logging.RequestLogging
import cn.dortarex.logging.RequestLoggingConfig
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType

class OperationTest {

    private val n = Operation.LINE_SEPARATOR

    private fun operation(requestContent: String = """{"a":1}""", stackTrace: String = "java.lang.IllegalStateException: boom") =
        Operation("OrderController", "get", OperationRequest(
            URI("http://localhost/orders/7?token=secret-token&q=x"), "/orders/{id}", mapOf("id" to "7"), HttpMethod.POST,
            HttpHeaders().apply { set("Authorization", "secret-auth"); contentType = MediaType.APPLICATION_JSON },
            parameters = Parameters().apply { put("token", listOf("secret-token")); put("q", listOf("x")) },
            content = requestContent.toByteArray(), createdDate = Date(1000)
        ), OperationResponse(404, HttpHeaders().apply { contentType = MediaType.TEXT_PLAIN }, "missing".toByteArray(), Date(1250), stackTrace))

    @Test
    fun httpFormIsAReadableExchange() {
        assertEquals(listOf("OrderController.get 250ms", "POST /orders/7?token=secret-token&q=x HTTP/1.1",
            "Authorization: secret-auth", "Content-Type: application/json", "", """{"a":1}""", "",
            "HTTP/1.1 404 Not Found", "Content-Type: text/plain", "", "missing", "", "java.lang.IllegalStateException: boom"
        ).joinToString(n), operation().toString(RequestLoggingConfig()))
    }

    @Test
    fun jsonFormHasEveryFieldWithDatesInDateFormat() {
        val log = operation().toString(RequestLoggingConfig(logFormat = LogFormat.JSON, format = true))
        assertTrue(log.startsWith("$n{$n  \"collectionName\" : \"OrderController\""))
        val json = ObjectMapper().readTree(log)
        assertEquals(listOf("collectionName", "name", "duration", "request", "response"), json.fieldNames().asSequence().toList())
        assertEquals(250, json["duration"].asInt())
        val request = json["request"]
        assertEquals("/orders/{id}", request["restUri"].asText())
        assertEquals("7", request["uriVariables"]["id"].asText())
        assertEquals("x", request["parameters"]["q"][0].asText())
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Date(1000)), request["createdDate"].asText())
        assertFalse(request.has("content"))
        assertEquals("{$n  \"a\" : 1$n}", request["contentAsString"].asText())
        assertEquals(404, json["response"]["statusCode"].asInt())
        assertEquals("java.lang.IllegalStateException: boom", json["response"]["stackTrace"].asText())
    }

    @Test
    fun formatPrettyPrintsOnlyValidJsonBodies() {
        val log = operation().toString(RequestLoggingConfig(format = true))
        assertTrue(log.contains("$n$n{$n  \"a\" : 1$n}$n"))
        assertTrue(log.contains("$n${n}missing$n"))
        assertTrue(operation("{oops").toString(RequestLoggingConfig(format = true)).contains("$n$n{oops$n"))
    }

    @Test
    fun maskedHeadersParametersAndCookiesAppearNowhereAndAreRestored() {
        val operation = operation("token=secret-token&q=x")
        operation.request.headers.contentType = MediaType.APPLICATION_FORM_URLENCODED
        operation.request.headers[HttpHeaders.COOKIE] = "SESSION=secret-cookie"
        operation.request.cookies = listOf(RequestCookie("SESSION", "secret-cookie"))
        for (logFormat in LogFormat.values()) {
            val log = operation.toString(RequestLoggingConfig(listOf("Authorization", "Cookie"), listOf("token"), logFormat = logFormat))
            assertFalse(log, log.contains("secret"))
            assertTrue(log, log.contains("******"))
        }
        assertTrue(operation.toString(RequestLoggingConfig(encryptParameters = listOf("token")))
            .contains("POST /orders/7?token=******&q=x HTTP/1.1"))
        assertEquals("secret-auth", operation.request.headers.getFirst("Authorization"))
        assertEquals(listOf("secret-token"), operation.request.parameters["token"])
        assertEquals("token=secret-token&q=x", operation.request.contentAsString)
        assertEquals("secret-cookie", operation.request.cookies.single().value)
        assertTrue(operation.request.uri.toString().endsWith("?token=secret-token&q=x"))
    }

    @Test
    fun excludedBodiesAndTraceAreUnrecordedUnlessEmpty() {
        val config = RequestLoggingConfig(includeRequestBody = false, includeResponseBody = false, includeTrace = false)
        assertEquals(3, operation().toString(config).split("unrecorded").size - 1)
        assertEquals(1, operation("", "").toString(config).split("unrecorded").size - 1)
    }

    @Test
    fun requestLoggingGivesDurationAndDates() {
        val logging = RequestLogging().apply { createdDate = 1000; endDate = 1500 }
        assertEquals(500, logging.duration)
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Date(1000)), logging.createdDateStr)
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Date(1500)), logging.endDateStr)
    }
}
