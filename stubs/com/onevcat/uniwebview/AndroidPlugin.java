// Stand-in for UniWebView's Unity activity: a plain Activity, the app's launcher in the manifest.
package com.onevcat.uniwebview;

import android.app.Activity;

public class AndroidPlugin extends Activity {
}
