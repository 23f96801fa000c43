package veltafen.SDK.Utils;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
