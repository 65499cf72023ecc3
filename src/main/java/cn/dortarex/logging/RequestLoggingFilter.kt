/*
 * Wraps the request and response in content-caching wrappers, runs the rest of the chain, then
 * builds an Operation from the servlet request, the attributes HandlerMethodHandlerInterceptor
 * left on it and the cached response. The operation is logged in the masked form that
 * toString(properties) gives, then passed to each RequestLoggingHandler in list order. The
 * response body stays in the wrapper until copyBodyToResponse, so the client receives it only
 * after logging and every handler have finished.
 */
package cn.dortarex.logging

import cn.dortarex.logging.HandlerMethodHandlerInterceptor.Companion.EXCEPTION
import cn.dortarex.logging.HandlerMethodHandlerInterceptor.Companion.HANDLER_METHOD
import cn.dortarex.logging.HandlerMethodHandlerInterceptor.Companion.REST_URI
import cn.dortarex.logging.HandlerMethodHandlerInterceptor.Companion.URI_VARIABLES
import cn.dortarex.logging.operation.*
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URI
import java.util.Date
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.springframework.core.Ordered
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.web.filter.OncePerRequestFilter
import org.springframework.web.method.HandlerMethod
import org.springframework.web.util.ContentCachingRequestWrapper
import org.springframework.web.util.ContentCachingResponseWrapper

/**
 * Logs each request as an Operation at INFO, then hands it to each handler. It runs outside the
 * errorPageFilter bean, so it sees the final error response.
 */
open class RequestLoggingFilter(
    private val properties: RequestLoggingProperties,
    private val handlers: List<RequestLoggingHandler> = listOf()
) : OncePerRequestFilter(), Ordered {

    /**
     * Highest precedence puts this filter ahead of every other ordered filter, so its wrappers
     * enclose all later filters and the servlet.
     */
    override fun getOrder() = Ordered.HIGHEST_PRECEDENCE

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        val createdDate = Date()
        // Read before the chain: the multipart resolver deletes the uploaded files after it.
        val parts = if (request.contentType?.startsWith("multipart/") != true) emptyList() else request.parts.map {
            // A part without a file name, such as a plain form field, gets an empty
            // submittedFileName; each part's body is read fully into memory.
            OperationRequestPart(it.name, it.submittedFileName ?: "", headers(it.headerNames) { name -> it.getHeaders(name) },
                it.inputStream.use { input -> input.readBytes() })
        }
        val cachingRequest = ContentCachingRequestWrapper(request)
        val cachingResponse = ContentCachingResponseWrapper(response)
        filterChain.doFilter(cachingRequest, cachingResponse)

        // Null when no HandlerMethod handled the request, as for an unmapped path; collectionName
        // and name are then empty.
        val handler = request.getAttribute(HANDLER_METHOD) as HandlerMethod?
        @Suppress("UNCHECKED_CAST")
        val operation = Operation(handler?.beanType?.simpleName ?: "", handler?.method?.name ?: "", OperationRequest(
            URI(request.requestURL.toString() + (request.queryString?.let { "?$it" } ?: "")),
            request.getAttribute(REST_URI) as String? ?: "",
            request.getAttribute(URI_VARIABLES) as Map<String, String>? ?: emptyMap(),
            HttpMethod.valueOf(request.method),
            headers(request.headerNames.toList()) { request.getHeaders(it).toList() },
            request.cookies?.map { RequestCookie(it.name, it.value) } ?: emptyList(),
            request.remoteUser ?: "",
            Parameters().apply { cachingRequest.parameterMap.forEach { name, values -> put(name, values.toList()) } },
            parts,
            cachingRequest.contentAsByteArray,
            createdDate
        ), OperationResponse(
            cachingResponse.status,
            // Tomcat keeps Content-Type apart from the other headers until the response is sent.
            headers(cachingResponse.headerNames) { cachingResponse.getHeaders(it) }.apply {
                // set replaces rather than adds, so a Content-Type also listed among the headers
                // appears once.
                cachingResponse.contentType?.let { set(HttpHeaders.CONTENT_TYPE, it) }
            },
            cachingResponse.contentAsByteArray,
            Date(),
            (request.getAttribute(EXCEPTION) as Throwable?)?.let { StringWriter().apply { it.printStackTrace(PrintWriter(this)) }.toString() } ?: ""
        ))

        logger.info(operation.toString(properties))
        handlers.forEach { it.handle(operation) }
        cachingResponse.copyBodyToResponse()
    }

    private fun headers(names: Collection<String>, values: (String) -> Collection<String>) =
        HttpHeaders().apply { names.forEach { put(it, values(it).toList()) } }
}
