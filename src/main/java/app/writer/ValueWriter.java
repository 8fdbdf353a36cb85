package app.writer;

import java.io.IOException;
import java.io.Writer;

/**
 * Converts Java objects to other representations.
 *
 */
public interface ValueWriter {

  /**
   * Serializes the provided object to the given {@link Writer}.
   *
   * @param object The {@code Object} to be converted.
   * @param writer The {@code Writer} to which the converted representation will be written.
   * @throws IOException If writing fails.
   */
  void write(Object object, Writer writer) throws IOException;

  /**
   * Transforms the given {@code Object} into a {@link String}.
   *
   * @param object An object to be converted to a {@code String}
   * @return An encoded {@code String}
   *
   */
  String encode(Object object);
}
