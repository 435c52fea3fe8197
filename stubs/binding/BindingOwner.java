package binding;

/** Stand-in for AndroidX SQLite's delegating program: delegate is the program it binds through. */
public final class BindingOwner {
    public final Object delegate;

    public BindingOwner(Object delegate) {
        this.delegate = delegate;
    }
}
