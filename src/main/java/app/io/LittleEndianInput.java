package app.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link DataInput} that reads multi-byte numbers in little-endian byte order.
 */
public final class LittleEndianInput implements DataInput {

	protected final DataInputStream stream;
	protected final InputStream in;
	protected final byte[] buffer;

  /**
   * Creates an instance of {@code LittleEndianInput}.
   *
   * @param in the stream to read from
   */
  public LittleEndianInput(InputStream in) {
    this.in = in;
    this.stream = new DataInputStream(in);
    // Sized for the widest value, a long. Every multi-byte read reuses it, so reads on one
    // instance must not overlap.
    this.buffer = new byte[8];
  }

    /**
   * @return the next <i>signed byte</i> (8 bits)
   */
  @Override
  public byte readByte() throws IOException {
    // A single byte has no byte order, so it is read directly.
    return stream.readByte();
  }
/**
   * @return <code>false</code> if the next byte is zero, otherwise <code>true</code>
   */
  @Override
  public boolean readBoolean() throws IOException {
    return stream.readBoolean();
  }

  /**
   * @return the next <i>signed short</i> (16 bits)
   */
  @Override
  public short readShort() throws IOException {
    stream.readFully(buffer, 0, 2);
    // Byte 0 is the low byte: the bytes 0x34 0x12 give 0x1234.
    return (short) (((buffer[1] & 0xFF) << 8) + (buffer[0] & 0xFF));
  }

  /**
   * @return the next <i>unsigned byte</i> (8 bits)
   */
  @Override
  public int readUnsignedByte() throws IOException {
    return stream.readUnsignedByte();
  }

  /**
   * @return the next <i>unsigned short</i> (16 bits)
   */
  @Override
  public int readUnsignedShort() throws IOException {
    stream.readFully(buffer, 0, 2);
    // Masking both bytes keeps the result within 0..65535. The bytes 0xFF 0xFF give 65535, not -1.
    return ((buffer[1] & 0xFF) << 8) + (buffer[0] & 0xFF);
  }

  /**
   * @return the next <i>signed int</i> (32 bits)
   */
  @Override
  public int readInt() throws IOException {
    stream.readFully(buffer, 0, 4);
    // Only the top byte stays unmasked, so its sign carries into the result. The bytes FF FF FF FF
    // give -1.
    return (buffer[3] << 24)
      + ((buffer[2] & 0xFF) << 16)
      + ((buffer[1] & 0xFF) << 8)
      + ((buffer[0] & 0xFF) << 0)
    ;
  }

  /**
   * @return the next <i>signed long</i> (64 bits)
   */
  @Override
  public long readLong() throws IOException {
    stream.readFully(buffer, 0, 8);
    // The top byte is widened to long before shifting, because an int shift by 56 would use only
    // 24 bits of distance. The lower bytes are masked to 0..255 so their sign bits don't spread.
    return ((long) buffer[7] << 56)
      + ((long) (buffer[6] & 0xFF) << 48)
      + ((long) (buffer[5] & 0xFF) << 40)
      + ((long) (buffer[4] & 0xFF) << 32)
      + ((long) (buffer[3] & 0xFF) << 24)
      + ((long) (buffer[2] & 0xFF) << 16)
      + ((long) (buffer[1] & 0xFF) << 8)
      + ((long) (buffer[0] & 0xFF) << 0);
  }

  /**
   * @return the next <i>signed float</i> (32 bits)
   */
  @Override
  public float readFloat() throws IOException {
    // The float bits come from the little-endian int, so they share its byte order.
    return Float.intBitsToFloat(readInt());
  }

  /**
   * @return the next <i>signed double</i> (64 bits)
   */
  @Override
  public double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Read the specified number of bytes into buf starting at offset.
   */
  @Override
  public void readFully(byte[] buf, int off, int len) throws IOException {
    stream.readFully(buf, off, len);
  }
  /**
   * Read the specified number of bytes into buf.
   */
  @Override
  public void readFully(byte[] buf) throws IOException {
    stream.readFully(buf, 0, buf.length);
  }

  @Override
  public String readUTF() throws IOException {
    // The length prefix keeps DataInputStream's big-endian order and is not swapped.
    return stream.readUTF();
  }

  @Override
  public char readChar() throws IOException {
    stream.readFully(buffer, 0, 2);
    // Same low-byte-first order as readUnsignedShort, giving one UTF-16 code unit.
    return (char) (((buffer[1] & 0xFF) << 8) + (buffer[0] & 0xFF));
  }

  @Override
  public int skipBytes(int n) throws IOException {
    return stream.skipBytes(n);
  }

  @Override
  public String readLine() throws IOException {
    return stream.readLine();
  }
}
