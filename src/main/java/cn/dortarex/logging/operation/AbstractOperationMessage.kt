package cn.dortarex.logging.operation

import com.fasterxml.jackson.annotation.JsonIgnore
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import java.io.IOException

/**
 * Headers and body of a request, a response or a part. The JSON form shows the body as the text
 * contentAsString.
 */
abstract class AbstractOperationMessage(
    var headers: HttpHeaders = HttpHeaders(),
    @get:JsonIgnore
    var content: ByteArray = ByteArray(0)
) {

    /**
     * The content decoded in the Content-Type's charset, UTF-8 when it names none.
     */
    val contentAsString: String
        get() = String(content, headers.contentType?.charset ?: Charsets.UTF_8)

    /**
     * A JSON body (by its Content-Type) indented; a body of any other type, or one that is not
     * valid JSON, as it is.
     */
    @get:JsonIgnore
    val prettyContent: ByteArray
        get() = try {
            if (content.isEmpty() || !MediaType.APPLICATION_JSON.isCompatibleWith(headers.contentType)) content
            else Operation.INDENT_OUTPUT_OBJECT_MAPPER.writeValueAsBytes(Operation.OBJECT_MAPPER.readTree(content))
        } catch (e: IOException) {
            content
        }
}
