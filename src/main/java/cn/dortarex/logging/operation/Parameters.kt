package cn.dortarex.logging.operation

/**
 * Request parameters: each name with its values, in the order they came.
 */
open class Parameters : LinkedHashMap<String, List<String>>()
