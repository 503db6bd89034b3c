package pl.gardenor.ironsky;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
