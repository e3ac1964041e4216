package us.meldanor.igo.lite;

public final class BuildConfig {

  public final static boolean DEBUG = false;
}
