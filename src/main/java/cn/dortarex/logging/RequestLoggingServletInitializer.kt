/*
 * Boots a Spring Boot application from a servlet container with request logging wired in. It binds
 * RequestLoggingProperties, adds HandlerMethodHandlerInterceptor to Spring MVC and declares a
 * RequestLoggingFilter that gets those properties and any RequestLoggingHandler beans. The MVC
 * configurer and the filter exist only when logging.request.enabled is "true" or missing.
 * onStartup stops the initializer from registering its own error-page filter, and an
 * ErrorPageFilter bean is declared in its place.
 */
package cn.dortarex.logging

import javax.servlet.ServletContext
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.web.support.ErrorPageFilter
import org.springframework.boot.web.support.SpringBootServletInitializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter

/**
 * Logging 配置入口
 */
@EnableConfigurationProperties(RequestLoggingProperties::class)
abstract class RequestLoggingServletInitializer : SpringBootServletInitializer() {

    /**
     * Never injected: the servlet container, not Spring, makes this instance, so it stays true.
     */
    @Value("\${logging.request.enabled:true}")
    private var requestEnabled: Boolean = true

    @Order(Ordered.HIGHEST_PRECEDENCE)
    @Configuration
    @ConditionalOnProperty(prefix = "logging.request", name = ["enabled"], havingValue = "true", matchIfMissing = true)
    open class CustomWebMvcConfigurer : WebMvcConfigurerAdapter() {
        override fun addInterceptors(registry: InterceptorRegistry) {
            // Highest precedence sorts this configurer ahead of other MVC configurers, so this
            // interceptor is registered before theirs.
            registry.addInterceptor(HandlerMethodHandlerInterceptor())
        }
    }

    override fun onStartup(servletContext: ServletContext) {
        if (requestEnabled) {
            // Must run before super.onStartup, which reads this flag; it stops the initializer
            // from registering its own ErrorPageFilter, since errorPageFilter() declares one.
            setRegisterErrorPageFilter(false)
        }
        super.onStartup(servletContext)
    }

    @Bean
    @ConditionalOnProperty(prefix = "logging.request", name = ["enabled"], havingValue = "true", matchIfMissing = true)
    open fun requestLoggingFilter(properties: RequestLoggingProperties, @Autowired(required = false) handlers: List<RequestLoggingHandler>?): RequestLoggingFilter {
        // With required = false Spring passes null when no RequestLoggingHandler bean exists, so
        // the filter then gets an empty list rather than null.
        return RequestLoggingFilter(properties, handlers ?: listOf())
    }

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE + 1)
    open fun errorPageFilter(): ErrorPageFilter {
        return ErrorPageFilter()
    }
}
