package tasks;

/** Stand-in for Play services' OnFailureListener. */
public interface OnFailureListener {
    void onFailure(Exception exception);
}
