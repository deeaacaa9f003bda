package ao.unitel.android.banca;

public final class BuildConfig {

    public static final boolean DEBUG = true;
}
