package cn.garlanix.multiscreeninteractionreceiver;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
