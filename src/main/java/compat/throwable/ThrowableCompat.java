package compat.throwable;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public class ThrowableCompat extends PlatformImplementations {
    private static final class SdkIntHolder {
        public static final SdkIntHolder INSTANCE = new SdkIntHolder();
        public static final Integer SDK_INT;
        static {
            Object obj;
            try {
                obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            } catch (Throwable th) {
                obj = null;
            }

            Integer num = obj instanceof Integer ? (Integer) obj : null;
            // A zero or negative level is treated as unknown rather than as a real platform level.
            SDK_INT = (num != null && num.intValue() > 0) ? num : null;
        }
    }

    // An unknown SDK level counts as new enough.
    private final boolean isSdkAtLeast(int i) {
        // Null means the platform level could not be read, or was not a positive Integer.
        Integer num = SdkIntHolder.SDK_INT;
        return num == null || num.intValue() >= i;
    }

    @Override
    public void addSuppressed(Throwable th, Throwable th2) {
        Intrinsics.checkNotNull(th, "cause");
        Intrinsics.checkNotNull(th2, "exception");
        // From level 19 the platform's own addSuppressed is used; below it, or never when the
        // level is known to be lower, the base class handles it.
        if (isSdkAtLeast(19)) {
            th.addSuppressed(th2);
        } else {
            super.addSuppressed(th, th2);
        }
    }

}
