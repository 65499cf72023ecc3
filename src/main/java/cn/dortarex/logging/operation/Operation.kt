/*
 * Models one logged HTTP exchange, made of a collection name, an operation name, a request and a
 * response, and renders it as text. toString(config) swaps request and response fields for masked
 * or placeholder values. It then renders the object through HttpOperation or the Jackson mappers
 * and puts the saved values back. The companion holds the mask text, the shared mappers and
 * valueOf.
 */
package cn.dortarex.logging.operation

import cn.dortarex.logging.LogFormat
import cn.dortarex.logging.RequestLoggingConfig
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import java.net.URI

@JsonPropertyOrder("collectionName", "name", "duration", "request", "response")
open class Operation constructor(
    var collectionName: String = "",
    var name: String = "",
    open var request: OperationRequest = OperationRequest(),
    open var response: OperationResponse = OperationResponse()
) {

    /**
     * Milliseconds from request to response creation: a request at 1000 and a response at 1250
     * give 250. Jackson writes it as a property because it has a getter.
     */
    val duration: Long
        get() = response.createdDate.time - request.createdDate.time

    /**
     * Renders the operation with configured headers and parameters masked,
     * then restores the original request and response values.
     */
    fun toString(config: RequestLoggingConfig): String {
        // Every field changed below is saved first and restored before returning, so after the
        // call the operation holds its earlier values.
        val originHeaders = request.headers
        val originParameters = request.parameters
        val originRequestContent = request.content
        val originStackTrace = response.stackTrace
        val originResponseContent = response.content
        val originUri = request.uri
        val originCookies = request.cookies

        // With no names configured, the original header object is reused instead of copied.
        // Otherwise each matching name keeps its key but gets a single masked value. Header names
        // match in any case, as HTTP has them (Tomcat hands them on in lower case).
        val headers = if (config.encryptHeaders.isEmpty()) originHeaders else {
            HttpHeaders().also { h ->
                originHeaders.forEach { name, values ->
                    h[name] = if (config.encryptHeaders.any { it.equals(name, true) }) listOf(encryptedString) else values
                }
            }
        }
        // Parameter names match case-sensitively, unlike header names.
        val parameters = if (config.encryptParameters.isEmpty()) originParameters else {
            Parameters().also { p ->
                originParameters.forEach { name, values ->
                    p[name] = if (config.encryptParameters.contains(name)) listOf(encryptedString) else values
                }
            }
        }

        val format = config.format

        request.headers = headers
        request.parameters = parameters
        // Parameters stand in the query and in a form body too, and cookies in the Cookie header.
        request.uri = originUri.rawQuery?.let { URI(originUri.toString().substringBefore('?') + "?" + mask(it, config)) } ?: originUri
        // The body is masked only for form-urlencoded content. The masked bytes are what the
        // branch below keeps when the body is included and not formatted.
        if (MediaType.APPLICATION_FORM_URLENCODED.isCompatibleWith(headers.contentType)) {
            request.content = mask(String(originRequestContent), config).toByteArray()
        }
        if (config.encryptHeaders.any { it.equals(HttpHeaders.COOKIE, true) }) {
            request.cookies = originCookies.map { RequestCookie(it.name, encryptedString) }
        }

        // With bodies excluded, a non-empty body becomes the text unrecorded, while an empty body
        // takes the same path as an included one.
        request.content = when {
            !config.includeRequestBody -> {
                when {
                    originRequestContent.isNotEmpty() -> "unrecorded".toByteArray()
                    format -> request.prettyContent
                    else -> request.content
                }
            }
            format -> request.prettyContent
            else -> request.content
        }

        // Follows the request rule but falls back to the saved bytes, since response bodies are
        // never masked.
        response.content = when {
            !config.includeResponseBody -> {
                when {
                    originResponseContent.isNotEmpty() -> "unrecorded".toByteArray()
                    format -> response.prettyContent
                    else -> originResponseContent
                }
            }
            format -> response.prettyContent
            else -> originResponseContent
        }

        // A blank trace is left as it is, so unrecorded appears only when there was a trace to
        // hide.
        response.stackTrace = if (!config.includeTrace && originStackTrace.isNotBlank()) "unrecorded" else originStackTrace

        val log = when (config.logFormat) {
            LogFormat.HTTP -> HttpOperation.toString(this, format)
            // The leading separator makes indented JSON start on a fresh line.
            LogFormat.JSON -> (if (format) LINE_SEPARATOR else "") + valueOf(this, format)
        }

        this.request.headers = originHeaders
        this.request.parameters = originParameters
        this.request.uri = originUri
        this.request.cookies = originCookies
        this.request.content = originRequestContent
        this.response.content = originResponseContent
        this.response.stackTrace = originStackTrace

        return log
    }

    /**
     * name=value pairs joined by & with the values of the parameters in encryptParameters masked.
     */
    private fun mask(pairs: String, config: RequestLoggingConfig) = pairs.split('&').joinToString("&") {
        // A pair with no = counts its whole text as the name, so a listed bare flag becomes
        // flag=******.
        if (config.encryptParameters.contains(it.substringBefore('='))) it.substringBefore('=') + "=" + encryptedString else it
    }

    companion object {
        /**
         * The fixed text that replaces every hidden header, parameter and cookie value.
         */
        const val encryptedString = "******"

        @JvmField
        val LINE_SEPARATOR: String = System.getProperty("line.separator")!!

        /**
         * The mapper is a var, so it can be replaced for all callers. Disabling
         * FAIL_ON_EMPTY_BEANS writes property-less objects as {} instead of throwing.
         */
        @JvmStatic
        var OBJECT_MAPPER: ObjectMapper = ObjectMapper().apply {
            disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            dateFormat = cn.dortarex.logging.dateFormat
        }

        @JvmStatic
        var INDENT_OUTPUT_OBJECT_MAPPER: ObjectMapper = ObjectMapper().apply {
            disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            enable(SerializationFeature.INDENT_OUTPUT)
            dateFormat = cn.dortarex.logging.dateFormat
        }

        @JvmStatic
        @JvmOverloads
        fun valueOf(`object`: Any?, format: Boolean = false): String {
            // Char sequences come back unchanged instead of being written as quoted JSON strings.
            return when {
                `object` is CharSequence -> `object`.toString()
                format -> INDENT_OUTPUT_OBJECT_MAPPER.writeValueAsString(`object`)
                else -> OBJECT_MAPPER.writeValueAsString(`object`)
            }
        }
    }
}
