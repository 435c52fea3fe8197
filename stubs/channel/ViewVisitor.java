package channel;

import android.view.View;

/** Stand-in for the Flutter engine's view visitor: answers whether a view matches. */
public interface ViewVisitor {
    boolean run(View view);
}
