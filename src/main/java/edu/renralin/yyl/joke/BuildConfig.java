package edu.renralin.yyl.joke;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
