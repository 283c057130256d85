// Stand-in for Qt's QtActivity, the Qt runtime's host activity (served by no registry).
// It adds nothing to android.app.Activity: the Qt C++ program that it would load is not here.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Lifecycle calls here reach plain Activity. Qt's QtActivity forwards them to its runtime.
 */
public class QtActivity extends Activity
{
}
