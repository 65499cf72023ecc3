package cn.dortarex.logging

/**
 * The form that Operation.toString(config) renders: a readable HTTP exchange, or JSON.
 */
enum class LogFormat {
    HTTP,
    JSON
}
