package components;

import java.util.ArrayList;
import java.util.List;

import events.EventSubscriber;
import messaging.AutoInitHandler;

/** Stand-in for Firebase's event bus: keeps the subscribed handlers. */
public final class EventBus implements EventSubscriber {
    public final List<AutoInitHandler> handlers = new ArrayList<>();

    public synchronized void subscribe(AutoInitHandler handler) {
        handlers.add(handler);
    }
}
