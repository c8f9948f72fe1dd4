package unnamed;

import java.util.Objects;

final class kq {

    /** Null-safe equality. */
    static boolean c(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
