package unnamed;

final class xh {

    static void p(String message) {
        throw new IllegalArgumentException(message);
    }
}
