/*
 * Carries one HTTP exchange's log record as a mutable serializable bean: request details, response
 * status, headers and body, client info and epoch-millisecond timestamps. createdDate is set on
 * construction, and endDate must be set before reading duration or endDateStr.
 */
package cn.dortarex.logging

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import org.springframework.http.HttpHeaders

class RequestLogging : Serializable {

    var resourceType: String? = null

    var resourceName: String? = null

    var resourceUri: String? = null

    var uriVariables: Map<String, String>? = null

    var requestMethod: String? = null

    var servletPath: String? = null

    var requestHeaders: HttpHeaders? = null

    var responseHeaders: HttpHeaders? = null

    var responseStatus: Int? = null

    var responseBody: Any? = null

    var parameters: Map<String, Array<String>>? = null

    var requestBody: Any? = null

    /**
     * Epoch milliseconds taken when the object is built.
     */
    var createdDate: Long? = System.currentTimeMillis()

    var endDate: Long? = null

    var ipAddress: String? = null

    var device: String? = null

    var trace: String? = null

    var username: String? = null

    /**
     * Milliseconds between the two stamps, e.g. endDate 1250 and createdDate 1000 give 250; throws
     * NullPointerException while either is null.
     */
    val duration: Long
        get() = endDate!! - createdDate!!

    val createdDateStr: String
        get() = dateFormat.get().format(Date(createdDate!!))

    val endDateStr: String
        get() = dateFormat.get().format(Date(endDate!!))

    companion object {

        private const val serialVersionUID = 1L
        // One per thread, as SimpleDateFormat isn't thread-safe. Z appends the zone offset, such as +0800.
        private val dateFormat = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ") }
    }
}
