package com.pelnenix.bearing;

/**
 * The data-binding variable ids (written by hand; the data-binding compiler makes this class in a
 * Gradle build). The code reads a literal 56 as viewModel.
 */
public class BR {
    public static final int _all = 0;
    public static final int card = 1;
    public static final int countdown = 2;
    public static final int lockup = 3;
    public static final int quickLinks = 4;
    public static final int viewModel = 56;
}
