package app.writer;

import java.io.IOException;

/**
 * Writes field values, returning itself to allow chaining.
 *
 */
public interface ValueEmitter {
  /**
   * Write an int for the given field.
   *
   * @param info The field info.
   * @return This emitter.
   * @throws IOException If the int can't be put into the written format.
   */
  ValueEmitter writeInt( FieldInfo info, int value) throws IOException;

  /**
   * Write a long for the given field.
   *
   * @param info The field info.
   * @return This emitter.
   * @throws IOException If the long can't be put into the written format.
   */
  ValueEmitter writeLong( FieldInfo info, long value) throws IOException;

  /**
   * Write a boolean for the given field.
   *
   * @param info The field info.
   * @return This emitter.
   * @throws IOException If the boolean can't be put into the written format.
   */
  ValueEmitter writeBoolean( FieldInfo info, boolean value) throws IOException;

  /**
   * Write an int out to the field with the given name.
   *
   * @deprecated Use writeInt(FieldInfo, int) instead.
   */
  @Deprecated
  ValueEmitter writeIntByName( String name, int value) throws IOException;

  /**
   * Write an object for the given field.
   *
   * @param info The field info.
   * @return This emitter.
   * @throws IOException If the object can't be put into the written format.
   */
  ValueEmitter writeObject( FieldInfo info, Object value) throws IOException;

  /**
   * Write an object out to the field with the given name.
   *
   * @param name The name of the field.
   * @param value The object to write out.
   * @return This emitter.
   * @throws IOException If the object can't be put into the written format.
   * @deprecated use writeObject(FieldInfo, Object) instead.
   */
  @Deprecated
  ValueEmitter writeObjectByName( String name, Object value) throws IOException;
}
