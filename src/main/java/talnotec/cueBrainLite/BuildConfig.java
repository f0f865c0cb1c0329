package talnotec.cueBrainLite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
