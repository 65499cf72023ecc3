package cn.dortarex.logging

import cn.dortarex.logging.operation.Operation

/**
 * Implemented by an application's beans: RequestLoggingFilter hands each one every operation it
 * logs, with the original, unmasked values.
 */
interface RequestLoggingHandler {
    fun handle(operation: Operation)
}
