/*
 * Turns a string into gzip bytes and back, using UTF-8 in both directions.
 */
package app.common

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object Gzip {
    fun compress(message: String): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Closing the writer chain flushes the buffer and writes the gzip trailer, so the bytes
        // must only be read afterwards.
        GZIPOutputStream(byteArrayOutputStream).writer().buffered().use {
            it.write(message)
        }
        return byteArrayOutputStream.toByteArray()
    }

    fun decompress(bytes: ByteArray): String {
        return GZIPInputStream(bytes.inputStream()).bufferedReader().use { it.readText() }
    }
}
