package unnamed;

import java.util.Arrays;
import java.util.List;

final class d7 {

    /** The given strings as a fixed-size list. */
    static List<String> q0(String[] values) {
        return Arrays.asList(values);
    }
}
