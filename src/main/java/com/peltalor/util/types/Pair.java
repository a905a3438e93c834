package com.peltalor.util.types;

/**
 * An immutable pair of values. Two pairs are equal when both of their values are equal, so a pair
 * can be used as a map key.
 */
public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any Pair matches, whatever its type arguments.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return equal(first, other.first) && equal(second, other.second);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null value hashes as 0. Example: ("a", null) gives 31 * 97 + 0 = 3007.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
