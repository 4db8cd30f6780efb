/*
 * Kotlin platform implementation that adds a suppressed exception to a cause. It calls
 * Throwable.addSuppressed directly when the Android SDK level is at least 19 or cannot be
 * determined. Otherwise it falls back to the base implementation. The SDK level is read once, by
 * reflection, when the holder class is first used.
 */
package compat.throwable;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public class ThrowableCompat extends PlatformImplementations {
    private static final class SdkIntHolder {
        public static final SdkIntHolder INSTANCE = new SdkIntHolder();
        /**
         * Null when the Build class is absent, as on a plain JVM. It is also null when the field
         * is not an Integer or is not positive.
         */
        public static final Integer SDK_INT;
        static {
            Object value;
            try {
                value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            } catch (Throwable e) {
                value = null;
            }

            Integer sdkInt = value instanceof Integer ? (Integer) value : null;
            SDK_INT = (sdkInt != null && sdkInt.intValue() > 0) ? sdkInt : null;
        }
    }

    // An unknown SDK level counts as new enough.
    private final boolean isSdkAtLeast(int level) {
        Integer sdkInt = SdkIntHolder.SDK_INT;
        return sdkInt == null || sdkInt.intValue() >= level;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNull(cause, "cause");
        Intrinsics.checkNotNull(exception, "exception");
        // Both arguments are checked for null before anything else. Level 19 is the first Android
        // release that provides Throwable.addSuppressed.
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

}
