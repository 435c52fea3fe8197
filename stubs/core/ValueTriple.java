package core;

/** Stand-in for the Kotlin standard library's Triple: three values, the first a String here. */
public final class ValueTriple {
    public final String first;
    public final Object second;
    public final Object third;

    public ValueTriple(String first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
