package unnamed;

import java.util.Map;

final class mw {

    /** A HashMap capacity that holds n entries without resizing. */
    static int q0(int n) {
        return n < 3 ? n + 1 : (int) (n / 0.75f + 1f);
    }

    /** Puts each pair into the map, in order. */
    static void r0(Map map, g00[] pairs) {
        for (g00 pair : pairs) {
            map.put(pair.first, pair.second);
        }
    }
}
