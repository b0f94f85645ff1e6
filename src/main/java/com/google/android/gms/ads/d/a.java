/*
 * Declares a nested class of seven public int constants whose values run consecutively in
 * hexadecimal; nothing in it reads or writes anything.
 */
package com.google.android.gms.ads.d;

public final class a {

  public static final class a_2 {
    public static final int s1 = 0x7f0c005c;
    public static final int s2 = 0x7f0c005d;
    public static final int s3 = 0x7f0c005e;
    public static final int s4 = 0x7f0c005f;
    public static final int s5 = 0x7f0c0060;
    public static final int s6 = 0x7f0c0061;
    public static final int s7 = 0x7f0c0062;
  }
}
