/*
 * Runs the logging against a live server on a random port and reads what it wrote through captured
 * console output. Each test class boots TestApplication with different logging.request properties:
 * masking of the Authorization header, then JSON output with more masks and left-out parts, then
 * logging disabled. Recording handlers check that every handler receives each operation unmasked,
 * and WarDeploymentTest starts the application inside an embedded Tomcat through onStartup instead
 * of SpringApplication.
 */
package cn.dortarex.logging

import cn.dortarex.logging.operation.Operation
import java.nio.file.Files
import org.apache.catalina.startup.Tomcat
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.test.context.*
import org.springframework.boot.test.rule.OutputCapture
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.http.*
import org.springframework.test.context.junit4.SpringRunner
import org.springframework.web.bind.annotation.*

@SpringBootApplication
open class TestApplication : RequestLoggingServletInitializer()

@RestController
open class OrderController {
    @GetMapping("/orders/{id}")
    open fun get(@PathVariable id: String, @RequestParam q: String) = mapOf("id" to id)

    @PostMapping("/orders", produces = ["application/json"])
    open fun create(@RequestBody order: String) = order

    @GetMapping("/fail")
    open fun fail(): String = throw IllegalStateException("boom")
}

@RunWith(SpringRunner::class)
abstract class LoggingTest {
    @get:Rule
    val output = OutputCapture()

    /**
     * The default instance is replaced on injection by the context's template, which targets the
     * random port.
     */
    @Autowired
    var rest = TestRestTemplate()

    /**
     * Every request carries Authorization secret; the Cookie header joins the given cookies with a
     * comma, and is empty when none are given.
     */
    fun get(path: String, vararg headers: String) =
        rest.exchange(path, HttpMethod.GET, HttpEntity<Any>(HttpHeaders().apply { set("Authorization", "secret"); set("Cookie", headers.joinToString()) }), String::class.java)

    /** What RequestLoggingFilter logged: a record runs to the next line that starts with a date. */
    fun logged() = output.toString().split(Regex("\n(?=\\d{4}-)")).filter { it.contains(Regex("\\.RequestLoggingFilter +: ")) }
}

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = ["logging.request.encrypt-headers=Authorization"])
class RequestLoggingFilterTest : LoggingTest() {

    class RecordingHandler(val operations: MutableList<Operation> = mutableListOf()) : RequestLoggingHandler {
        override fun handle(operation: Operation) { operations += operation }
    }

    @TestConfiguration
    open class Handlers {
        /**
         * Two handler beans, so the test can check that every handler, not just one, receives each
         * operation.
         */
        @Bean open fun first() = RecordingHandler()
        @Bean open fun second() = RecordingHandler()
    }

    @Autowired
    lateinit var handlers: List<RecordingHandler>

    @Test
    fun eachRequestIsLoggedOnceAndHandedToEveryHandlerUnmasked() {
        assertEquals("""{"id":"7"}""", get("/orders/7?q=x", "SESSION=s1").body)
        assertEquals("{}", rest.postForObject("/orders", HttpEntity("{}", HttpHeaders().apply { contentType = MediaType.APPLICATION_JSON }), String::class.java))
        // Destructuring fails on fewer than two records and takes them in log order, so the GET
        // must be logged before the POST.
        val (log, postLog) = logged()
        assertTrue(log, log.contains("OrderController.get ") && log.contains("Authorization: ******", true) && !log.contains("secret"))
        assertTrue(postLog.contains("OrderController.create "))
        for (handler in handlers) {
            val (operation, post) = handler.operations
            val request = operation.request
            // The trailing stackTrace is empty for a request that did not throw, so the expected
            // text ends with the body.
            assertEquals("get /orders/{id} {id=7} secret s1 [x] 200 {\"id\":\"7\"}", "${operation.name} ${request.restUri} " +
                "${request.uriVariables} ${request.headers["Authorization"]!![0]} ${request.cookies.single().value} ${request.parameters["q"]} " +
                "${operation.response.statusCode} ${operation.response.contentAsString}${operation.response.stackTrace}")
            assertTrue(request.uri.toString().endsWith("/orders/7?q=x") && post.request.contentAsString == "{}")
        }
        // Checked after the loop because an empty list would skip it and pass.
        assertEquals(2, handlers.size)
    }

    @Test
    fun aFailingHandlerGivesTheErrorResponseAndItsTrace() {
        val response = get("/fail")
        val log = logged().single()
        // The filter sees the error response produced after the exception, so the log carries the
        // 500 and the same body the client got.
        assertTrue(log, response.statusCodeValue == 500 && log.contains("HTTP/1.1 500 Internal Server Error"))
        assertTrue(log, log.contains(response.body) && log.contains("java.lang.IllegalStateException: boom\n\tat "))
    }
}

/**
 * JSON form, pretty-printed, with both headers and the token parameter masked and the trace and
 * response body left out.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = ["logging.request.log-format=json",
    "logging.request.format=true", "logging.request.encrypt-headers=Authorization,Cookie", "logging.request.encrypt-parameters=token",
    "logging.request.include-trace=false", "logging.request.include-response-body=false"])
class RequestLoggingPropertiesTest : LoggingTest() {
    @Test
    fun settingsFromPropertiesReachTheLog() {
        get("/fail?token=secret", "SESSION=secret")
        val log = logged().single()
        // With format on, the JSON object begins on the line after the logger's prefix.
        assertTrue(log, log.contains(": \n{\n  \"collectionName\" : \"OrderController\"") && !log.contains("secret"))
        // Left-out parts are logged as the word unrecorded.
        assertTrue(log, log.contains("\"contentAsString\" : \"unrecorded\"") && log.contains("\"stackTrace\" : \"unrecorded\""))
    }
}

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = ["logging.request.enabled=false"])
class RequestLoggingDisabledTest : LoggingTest() {
    @Autowired
    lateinit var context: ApplicationContext

    @Test
    fun disabledLoggingDeclaresNoLoggingBeansAndLogsNothing() {
        // errorPageFilter is still declared, while neither the filter nor the MVC configurer is.
        assertTrue(context.getBeanNamesForType(RequestLoggingFilter::class.java).isEmpty() && context.containsBean("errorPageFilter"))
        assertTrue(context.getBeanNamesForType(RequestLoggingServletInitializer.CustomWebMvcConfigurer::class.java).isEmpty())
        assertTrue(get("/orders/7?q=x").statusCodeValue == 200 && logged().isEmpty())
    }
}

class WarDeploymentTest {
    @get:Rule
    val output = OutputCapture()

    @Test
    fun aServletContainerStartsTheApplicationThroughOnStartup() {
        // Port 0 lets the system pick a free port, and the temporary base directory keeps work
        // files out of the project.
        val tomcat = Tomcat().apply { setPort(0); setBaseDir(Files.createTempDirectory("tomcat").toString()) }
        // Calls onStartup the way a container does for a deployed war, with no Spring test context
        // involved.
        tomcat.addContext("", tomcat.server.catalinaBase.path).addServletContainerInitializer({ _, context -> TestApplication().onStartup(context) }, null)
        tomcat.connector.apply { tomcat.start() }
        try {
            TestRestTemplate().getForEntity("http://localhost:${tomcat.connector.localPort}/fail", String::class.java)
            assertTrue(output.toString().contains("OrderController.fail ") && output.toString().contains("HTTP/1.1 500 Internal Server Error"))
        } finally {
            // Runs even when the assertion fails, so the container never outlives the test.
            tomcat.stop()
            tomcat.destroy()
        }
    }
}
