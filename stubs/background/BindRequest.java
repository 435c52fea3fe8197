package background;

import tasks.Task;

/** Stand-in for Firebase's WithinAppServiceConnection.BindRequest: taskSource completes when served. */
public final class BindRequest {
    public final Task taskSource = new Task();
}
