package events;

/** Stand-in for Firebase's event Subscriber side, which EventBus implements. */
public interface EventSubscriber {
}
