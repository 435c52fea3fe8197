package activity;

import android.app.Activity;

/**
 * Stand-in for the Flutter engine's activity (host program, not rebuilt): a plain Activity that
 * the app's MainActivity extends. The Dart UI it would show is absent.
 */
public class BaseFlutterActivity extends Activity {
}
