/*
 * Runnable that delivers one boolean when run, chosen by mode. Mode 0 treats the target as a
 * Result and reports success with the value. Any other mode treats the target as the activity and
 * sends the value over its action channel as "onResakaPlaying", dropping it if that channel is
 * null.
 */
package app.mesh;

import plugin.Result;
import channel.ActionChannel;
import mg.matokia.app.MainActivity;

public final class BooleanNotifier implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean value;

    public BooleanNotifier(Object target, boolean value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // VoiceSampler posts mode 0 to answer a Result; MainActivityCallback posts mode 1 with the
        // activity as target.
        switch (this.mode) {
            case 0:
                ((Result) this.target).success(this.value);
                return;
            default:
                ActionChannel actionChannel = ((MainActivity) this.target).actionChannel;
                if (actionChannel != null) {
                    actionChannel.invokeMethod("onResakaPlaying", this.value, null);
                    return;
                }
                return;
        }
    }
}
