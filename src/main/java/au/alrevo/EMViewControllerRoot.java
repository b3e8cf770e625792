/*
 * Empty package-private Activity base that only this package can extend.
 */
package au.alrevo;

import android.app.Activity;

abstract class EMViewControllerRoot extends Activity {
}
