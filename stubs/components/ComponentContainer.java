package components;

/** Stand-in for Firebase's component container, handed to a component factory. */
public interface ComponentContainer {
}
