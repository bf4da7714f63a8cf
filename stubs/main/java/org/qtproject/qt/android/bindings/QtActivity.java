// Stand-in for Qt's Android runtime activity, a host program that no registry serves. On a phone
// it loads the native Qt UI and player; here it is a plain Activity, which is all MainActivity
// relies on.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
