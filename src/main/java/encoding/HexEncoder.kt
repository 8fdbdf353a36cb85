package encoding

import java.nio.ByteBuffer

object HexEncoder {
    /**
     * Lower-case hex of the buffer's remaining bytes; the buffer's position is not moved.
     */
    fun encode(buffer: ByteBuffer): String {
        val bytes = buffer.duplicate()
        val sb = StringBuilder(bytes.remaining() * 2)
        while (bytes.hasRemaining()) {
            sb.append(String.format("%02x", bytes.get().toInt() and 0xff))
        }
        return sb.toString()
    }
}
