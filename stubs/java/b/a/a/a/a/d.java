/*
 * Stand-in (stubs/) for the device location service's availability check, under the names the
 * project's code uses (sensors/LocationService): a(Context) gives 0 (available), b(int) tells a
 * recoverable error, a(int, Activity, int) the dialog for one.
 */
package b.a.a.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class d {

    public static int a(Context context) {
        return 0;
    }

    public static boolean b(int resultCode) {
        return false;
    }

    public static Dialog a(int resultCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(String.valueOf(resultCode)).create();
    }
}
