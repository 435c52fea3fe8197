package app.nativebridge;

import java.util.ArrayList;

import messages.MessageReply;

/**
 * Stand-in for the Firebase core plugin's generated reply wrapper: kind names the call, wrapped
 * collects the reply list, reply sends it to Dart.
 */
public final class ResultCallback {
    public final int kind;
    public final ArrayList wrapped = new ArrayList();
    public final MessageReply reply;

    public ResultCallback(int kind, MessageReply reply) {
        this.kind = kind;
        this.reply = reply;
    }

    /** Replies with the error as the generated code wraps it: class name, message, details. */
    public void fail(Throwable error) {
        ArrayList list = new ArrayList();
        list.add(error.getClass().getSimpleName());
        list.add(error.toString());
        list.add("Cause: " + error.getCause());
        reply.reply(list);
    }
}
