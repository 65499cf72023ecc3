package cn.dortarex.logging

import cn.dortarex.logging.operation.Operation
import java.nio.file.Files
import org.apache.catalina.startup.Tomcat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment.RANDOM_PORT
import org.springframework.boot.test.context.TestConfiguration
import org.springframework.boot.test.rule.OutputCapture
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.test.context.junit4.SpringRunner
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@SpringBootApplication
open class TestApplication : RequestLoggingServletInitializer()

@RestController
open class OrderController {
    @GetMapping("/orders/{id}")
    open fun get(@PathVariable id: String, @RequestParam q: String) = mapOf("id" to id, "q" to q)

    @PostMapping("/orders", produces = ["application/json"])
    open fun create(@RequestBody order: String) = order

    @GetMapping("/fail")
    open fun fail(): String = throw IllegalStateException("boom")
}

abstract class LoggingTest {
    @get:Rule
    val output = OutputCapture()

    @Autowired
    lateinit var rest: TestRestTemplate

    fun get(path: String, headers: HttpHeaders = HttpHeaders()) = rest.exchange(path, HttpMethod.GET, HttpEntity<Any>(headers), String::class.java)

    /** What RequestLoggingFilter logged: a log record runs to the next line that starts with a date. */
    fun logged() = output.toString().split(Regex("\n(?=\\d{4}-)")).filter { it.contains(Regex("\\.RequestLoggingFilter +: ")) }
}

@RunWith(SpringRunner::class)
@SpringBootTest(webEnvironment = RANDOM_PORT, properties = ["logging.request.encrypt-headers=Authorization"])
class RequestLoggingFilterTest : LoggingTest() {

    @TestConfiguration
    open class Handlers {
        @Bean open fun first() = RecordingHandler()
        @Bean open fun second() = RecordingHandler()
    }

    class RecordingHandler : RequestLoggingHandler {
        val operations = mutableListOf<Operation>()
        override fun handle(operation: Operation) { operations += operation }
    }

    @Autowired
    lateinit var handlers: List<RecordingHandler>

    @Test
    fun eachRequestIsLoggedOnceAndHandedToEveryHandlerUnmasked() {
        val headers = HttpHeaders().apply { set("Authorization", "secret-auth"); set("Cookie", "SESSION=s1") }
        assertEquals("""{"id":"7","q":"x"}""", get("/orders/7?q=x", headers).body)
        assertEquals("""{"n":1}""", rest.postForObject("/orders", HttpEntity("""{"n":1}""",
            HttpHeaders().apply { contentType = MediaType.APPLICATION_JSON }), String::class.java))
        val (log, postLog) = logged()
        assertTrue(log, log.contains("OrderController.get ") && log.contains("GET /orders/7?q=x HTTP/1.1") && log.contains("Authorization: ******", true))
        assertFalse(log.contains("secret"))
        assertTrue(postLog, postLog.contains("OrderController.create ") && postLog.contains("HTTP/1.1 200 OK"))
        for (handler in handlers) {
            val (operation, post) = handler.operations
            val request = operation.request
            assertEquals("get", operation.name)
            assertTrue(request.uri.toString().endsWith("/orders/7?q=x"))
            assertEquals("/orders/{id}" to mapOf("id" to "7"), request.restUri to request.uriVariables)
            assertEquals("secret-auth", request.headers.getFirst("Authorization"))
            assertEquals("s1", request.cookies.single { it.name == "SESSION" }.value)
            assertEquals(listOf("x"), request.parameters["q"])
            assertEquals("""{"id":"7","q":"x"}""", operation.response.contentAsString)
            assertEquals(HttpMethod.POST to """{"n":1}""", post.request.method to post.request.contentAsString)
            assertEquals("", operation.response.stackTrace)
        }
    }

    @Test
    fun aFailingHandlerGivesTheErrorResponseAndItsTrace() {
        val response = get("/fail")
        assertEquals(500, response.statusCodeValue)
        val log = logged().single()
        assertTrue(log, log.contains("OrderController.fail ") && log.contains("HTTP/1.1 500 Internal Server Error"))
        assertTrue(log, log.contains(response.body) && log.contains("java.lang.IllegalStateException: boom\n\tat "))
    }
}

@RunWith(SpringRunner::class)
@SpringBootTest(webEnvironment = RANDOM_PORT, properties = ["logging.request.log-format=json", "logging.request.format=true",
    "logging.request.encrypt-headers=Authorization,Cookie", "logging.request.encrypt-parameters=token",
    "logging.request.include-trace=false", "logging.request.include-response-body=false"])
class RequestLoggingPropertiesTest : LoggingTest() {

    @Test
    fun settingsFromPropertiesReachTheLog() {
        get("/fail?token=secret-token", HttpHeaders().apply { set("Authorization", "secret-auth"); set("Cookie", "SESSION=secret") })
        val log = logged().single()
        assertTrue(log, log.contains("\n{\n  \"collectionName\" : \"OrderController\""))
        assertTrue(log, log.contains("\"token\" : [ \"******\" ]") && log.contains("\"cookie\" : [ \"******\" ]"))
        assertTrue(log, log.contains("\"contentAsString\" : \"unrecorded\"") && log.contains("\"stackTrace\" : \"unrecorded\""))
        assertFalse(log, log.contains("secret"))
    }
}

@RunWith(SpringRunner::class)
@SpringBootTest(webEnvironment = RANDOM_PORT, properties = ["logging.request.enabled=false"])
class RequestLoggingDisabledTest : LoggingTest() {

    @Autowired
    lateinit var context: ApplicationContext

    @Test
    fun disabledLoggingDeclaresNoBeansAndLogsNothing() {
        for (type in listOf(RequestLoggingFilter::class, RequestLoggingServletInitializer.CustomWebMvcConfigurer::class)) {
            assertTrue(context.getBeansOfType(type.java).isEmpty())
        }
        assertFalse(context.containsBean("errorPageFilter"))
        assertEquals(200, get("/orders/7?q=x").statusCodeValue)
        assertTrue(logged().isEmpty())
    }
}

class WarDeploymentTest {
    @get:Rule
    val output = OutputCapture()

    @Test
    fun aServletContainerStartsTheApplicationThroughOnStartup() {
        val tomcat = Tomcat().apply { setPort(0); setBaseDir(Files.createTempDirectory("tomcat").toString()) }
        tomcat.addContext("", Files.createTempDirectory("war").toString()).addServletContainerInitializer({ _, context -> TestApplication().onStartup(context) }, null)
        tomcat.connector
        tomcat.start()
        try {
            val rest = TestRestTemplate()
            val root = "http://localhost:${tomcat.connector.localPort}"
            assertEquals(200, rest.getForEntity("$root/orders/7?q=x", String::class.java).statusCodeValue)
            assertEquals(500, rest.getForEntity("$root/fail", String::class.java).statusCodeValue)
            assertTrue(output.toString().contains("OrderController.get "))
            assertTrue(output.toString().contains("OrderController.fail "))
        } finally {
            tomcat.stop()
            tomcat.destroy()
        }
    }
}
