package unnamed;

/** A pair of values. */
final class g00 {

    final Object first;

    final Object second;

    g00(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
