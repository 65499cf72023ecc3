package cn.dortarex.logging

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.springframework.web.method.HandlerMethod
import org.springframework.web.servlet.HandlerMapping
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter

/**
 * Records on the request, for RequestLoggingFilter, the HandlerMethod that the client's request
 * reached with its matched pattern and uri variables, and what it threw. A forward to /error runs
 * this again and keeps the first handler's records.
 */
open class HandlerMethodHandlerInterceptor : HandlerInterceptorAdapter() {

    override fun preHandle(request: HttpServletRequest, response: HttpServletResponse, handler: Any): Boolean {
        if (handler is HandlerMethod && request.getAttribute(HANDLER_METHOD) == null) {
            request.setAttribute(HANDLER_METHOD, handler)
            request.setAttribute(REST_URI, request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE))
            request.setAttribute(URI_VARIABLES, request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE))
        }
        return true
    }

    override fun afterCompletion(request: HttpServletRequest, response: HttpServletResponse, handler: Any, ex: Exception?) {
        if (ex != null) {
            request.setAttribute(EXCEPTION, ex)
        }
    }

    companion object {
        val HANDLER_METHOD = HandlerMethodHandlerInterceptor::class.java.name + ".HANDLER_METHOD"
        val REST_URI = HandlerMethodHandlerInterceptor::class.java.name + ".REST_URI"
        val URI_VARIABLES = HandlerMethodHandlerInterceptor::class.java.name + ".URI_VARIABLES"
        val EXCEPTION = HandlerMethodHandlerInterceptor::class.java.name + ".EXCEPTION"
    }
}
