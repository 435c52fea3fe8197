package messaging;

import app.mesh.HelpPhraseListener;

/** Stand-in for Firebase Messaging's data-collection event handler, tied to its auto-init check. */
public final class AutoInitHandler {
    public final HelpPhraseListener autoInit;

    public AutoInitHandler(HelpPhraseListener autoInit) {
        this.autoInit = autoInit;
    }
}
