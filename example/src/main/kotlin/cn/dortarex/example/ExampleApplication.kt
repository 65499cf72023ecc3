/*
 * Starts a Spring Boot application that extends RequestLoggingServletInitializer, from main or
 * through a servlet container, and serves three order endpoints: a lookup by id that also requires
 * a token parameter, an echo of a posted body, and one that fails.
 */
package cn.dortarex.example

import cn.dortarex.logging.RequestLoggingServletInitializer
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.web.bind.annotation.*

/**
 * Logs every request it serves, embedded (main) or deployed as a war (onStartup).
 */
@SpringBootApplication
open class ExampleApplication : RequestLoggingServletInitializer()

fun main(args: Array<String>) {
    SpringApplication.run(ExampleApplication::class.java, *args)
}

@RestController
open class OrderController {

    @GetMapping("/orders/{id}")
    open fun get(@PathVariable id: String, @RequestParam token: String) = mapOf("id" to id)

    @PostMapping("/orders", produces = ["application/json"])
    open fun create(@RequestBody order: String) = order

    @GetMapping("/fail")
    open fun fail(): String = throw IllegalStateException("boom")
}
