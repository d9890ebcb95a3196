package net.fenmetro.tdartg.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
