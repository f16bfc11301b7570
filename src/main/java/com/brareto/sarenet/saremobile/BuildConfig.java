package com.brareto.sarenet.saremobile;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("false");
}
