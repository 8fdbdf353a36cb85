/*
 * Holds one int constant, which javac inlines into every class that reads it.
 */
package app.res;

public final class ResInteger {
  public static final int default_color_choice_values=2130903043;
}
