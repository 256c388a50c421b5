package com.solvivik.wettertv;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
