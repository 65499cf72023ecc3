/*
 * Name and value of one cookie sent with a logged request.
 */
package cn.dortarex.logging.operation

class RequestCookie constructor(
    var name: String = "",
    var value: String = ""
)
