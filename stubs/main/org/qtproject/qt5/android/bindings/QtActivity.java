// Stand-in for Qt's Android binding class QtActivity, which Qt ships with its Android kit and
// no registry serves. The app's classes use only Activity's own members on it, so here it is a
// plain Activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Unlike Qt's QtActivity, this loads no Qt libraries.
 */
public class QtActivity extends Activity
{
}
