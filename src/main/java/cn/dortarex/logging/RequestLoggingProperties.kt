package cn.dortarex.logging

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * The request logging settings, bound from logging.request.*.
 */
@ConfigurationProperties(prefix = "logging.request")
open class RequestLoggingProperties : RequestLoggingConfig()
