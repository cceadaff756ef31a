package by.selmeria.topvideo.racing;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
