package app.resid;

/**
 * Holds one resource id as a fixed number, set when the class loads.
 */
public final class ResIdSingle {
    public static final int resId;

    static {
        resId = 2131492978;
    }
}
