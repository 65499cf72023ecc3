/*
 * Wraps a BufferedReader so that every character handed to a caller is also appended to a shared
 * ByteArrayOutputStream, encoded by Kotlin's toByteArray as UTF-8. Each read overload forwards to
 * the delegate and then copies only the chars it returned, and end of stream (-1 or null) copies
 * nothing. Line reads drop the original terminator and append a single "\n" instead. Skip, mark
 * and reset only forward, so skipped chars are never copied and chars re-read after reset are
 * copied again.
 */
package java.io

import android.os.Build
import androidx.annotation.RequiresApi
import java.nio.CharBuffer
import java.util.stream.Stream

/**
 * BufferedReader wrapper that copies everything read from [delegate] into [byteArrayOutputStream].
 */
@RequiresApi(Build.VERSION_CODES.O)
internal class TraceBufferedReader(private val delegate: BufferedReader, private val byteArrayOutputStream: ByteArrayOutputStream) :
    BufferedReader(delegate) {

    override fun equals(other: Any?) = delegate.equals(other)

    override fun hashCode() = delegate.hashCode()

    override fun toString() = delegate.toString()

    override fun skip(n: Long) = delegate.skip(n)

    override fun readLine(ignoreLF: Boolean) = delegate.readLine(ignoreLF)?.also {
        byteArrayOutputStream.write(it.toByteArray())
        byteArrayOutputStream.write("\n".toByteArray())
    }

    override fun readLine() = delegate.readLine()?.also {
        byteArrayOutputStream.write(it.toByteArray())
        byteArrayOutputStream.write("\n".toByteArray())
    }

    /**
     * peek runs only as the stream is consumed, so lines not pulled by a terminal operation are
     * never copied.
     */
    override fun lines(): Stream<String> = delegate.lines().peek {
        byteArrayOutputStream.write(it.toByteArray())
        byteArrayOutputStream.write("\n".toByteArray())
    }!!

    override fun ready() = delegate.ready()

    override fun reset() = delegate.reset()

    override fun close() = delegate.close()

    override fun markSupported() = delegate.markSupported()

    override fun mark(readAheadLimit: Int) = delegate.mark(readAheadLimit)

    override fun read() = delegate.read().apply {
        if (this != -1) {
            byteArrayOutputStream.write(toChar().toString().toByteArray())
        }
    }

    override fun read(cbuf: CharArray, off: Int, len: Int) = delegate.read(cbuf, off, len).apply {
        if (this != -1) {
            // Only the first count chars from off are new; e.g. off 4 and count 3 copies
            // cbuf[4..6].
            byteArrayOutputStream.write(String(cbuf.copyOfRange(off, off + this)).toByteArray())
        }
    }

    override fun read(target: CharBuffer) = delegate.read(target).apply {
        if (this != -1) {
            // The chars just read end at the buffer's current position
            byteArrayOutputStream.write(String(target.array(), target.arrayOffset() + target.position() - this, this).toByteArray())
        }
    }

    override fun read(cbuf: CharArray) = delegate.read(cbuf).apply {
        if (this != -1) {
            byteArrayOutputStream.write(String(cbuf, 0, this).toByteArray())
        }
    }
}
