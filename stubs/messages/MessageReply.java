package messages;

/** Stand-in for the Flutter binary-messenger reply: receives one decoded message. */
public interface MessageReply {
    void reply(Object message);
}
