/*
 * Formats int and long values into a TextBuilder without creating Strings, and parses signed
 * decimal longs. Decimal output looks up powers of ten in tables filled by the static blocks.
 * Other radixes use recursion on a negated value, so the largest magnitude needs no extra range.
 * DIGITS serves both paths, which limits radixes to 36 digit symbols.
 */
package mojo;

public final class NumberText {

  public static final char[] DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz"
      .toCharArray();

  public static void writeRadix(TextBuilder builder, int value, int radix) {
    // Radix 10 goes to writeInt. Other radixes emit '-' for negative values, negate non-negative
    // ones, and let writeRadixNegative print the digits.
    if (radix == 10) {
      writeInt(builder, value);
    } else {
      if (value >= 0) {
        value = -value;
      } else {
        builder.append('-');
      }
      writeRadixNegative(builder, value, radix);
    }
  }

  public static void writeInt(TextBuilder builder, int value) {

    if (value <= 0) {
      // MIN_VALUE is written literally because negating it would overflow.
      if (value == Integer.MIN_VALUE) {
        builder.append("-2147483648");
        return;
      } else if (value == 0) {
        builder.append('0');
        return;
      } else {
        value = -value;
        builder.append('-');
      }
    }

    // i ends as the number of digits: for 507 it climbs past 10 and 100 but stops at 1000, leaving
    // 3. The loop then takes 507/100=5, 7/10=0 and 7/1=7.
    int i = 1;
    while (i < 10 && value >= POWERS_INT[i]) {
      i++;
    }

    while (--i >= 0) {
      int p = POWERS_INT[i];
      int digit = value / p;
      value -= p * digit;
      builder.append(DIGITS[digit]);
    }
  }

  private static int[] POWERS_INT = new int[10];

  static {
    int a = 1;
    for (int i = 0; i < 10; i++) {
      POWERS_INT[i] = a;
      a *= 10;
    }
  }

  // value is kept negative so that Integer.MIN_VALUE needs no special case
  private static void writeRadixNegative(TextBuilder builder, int value, int radix) {

    // The recursion writes higher digits first. For example, 255 in radix 16 arrives as -255,
    // recurses with -15 to print 'f', then prints -(-255 % 16)=15 as 'f', giving "ff".
    if (value <= -radix) {
      writeRadixNegative(builder, value / radix, radix);
      builder.append(DIGITS[-(value % radix)]);
    } else {
      builder.append(DIGITS[-value]);
    }
  }

  public static void writeLong(TextBuilder builder, long value) {
    if (value <= 0) {
      if (value == Long.MIN_VALUE) {
        builder.append("-9223372036854775808");
        return;
      } else if (value == 0) {
        builder.append('0');
        return;
      } else {
        value = -value;
        builder.append('-');
      }
    }

    // Same digit-count search as writeInt, over 19 powers up to 10^18, which covers every positive
    // long.
    int i = 1;
    while (i < 19 && value >= POWERS_LONG[i]) {
      i++;
    }

    while (--i >= 0) {
      long p = POWERS_LONG[i];
      int digit = (int) (value / p);
      value -= p * digit;
      builder.append(DIGITS[digit]);
    }
  }

  private static long[] POWERS_LONG = new long[19];
  static {
    long a = 1;
    for (int i = 0; i < 19; i++) {
      POWERS_LONG[i] = a;
      a *= 10;
    }
  }
  /**
   * Accepts one optional sign followed by decimal digits only; letters decode to 10 or more and
   * are rejected. An empty string or a bare sign throws. The value is built as a negative number,
   * so "-9223372036854775808" parses, while the same digits without '-' throw at the end. For
   * example, "12" goes 0, -1, -12 and returns 12.
   */
  public static long parseLong(String string) {

    long value = 0;
    int length = string.length();

    if (length == 0)
      throw new NumberFormatException();

    int j = 0;
    char c = string.charAt(j);

    boolean negate = (c == '-');
    if (negate || c == '+') {
      if (length == 1)
        throw new NumberFormatException();
      c = string.charAt(++j);
    }

    if (j >= length)
      throw new NumberFormatException();

    for (;;) {

      // decode one digit
      int digit = c;
      if (digit <= '9')
        digit -= '0';
      else if (digit <= 'Z' && digit >= 'A')
        digit += 10 - 'A';
      else if (digit <= 'z' && digit >= 'a')
        digit += 10 - 'a';
      else
        digit = -1;

      if (digit < 0 || digit >= 10) {
        throw new NumberFormatException();
      }

      // accumulated negatively; a larger result means the value overflowed, and below
      // MIN_VALUE / 10 the multiplication itself can wrap to a smaller one
      long next = 10 * value - digit;

      if (value < Long.MIN_VALUE / 10 || next > value) {
        throw new NumberFormatException();
      }

      value = next;

      if (++j >= length)
        break;

      c = string.charAt(j);
    }

    if (value == Long.MIN_VALUE && negate == false)
      throw new NumberFormatException();

    return negate ? value : -value;
  }
}
