package unnamed;

final class gc0 {

    /** At most the first n characters of s. */
    static String R(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    /** True when s is empty or white space only. */
    static boolean N(String s) {
        return s.trim().isEmpty();
    }
}
