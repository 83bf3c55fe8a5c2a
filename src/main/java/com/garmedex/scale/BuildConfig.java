package com.garmedex.scale;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
