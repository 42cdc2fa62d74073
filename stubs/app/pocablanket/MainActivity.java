package app.pocablanket;

import android.app.Activity;

/**
 * Stand-in for the app's main screen, a Flutter screen outside this code: it only receives the
 * widget's ACTION_VIEW link.
 */
public class MainActivity extends Activity {
}
