/*
 * Shows short toast messages on the UI thread and acquires a dim-screen wake lock, announcing it
 * with a toast first.
 */
package com.calsaVan;

import android.content.Context;
import android.os.PowerManager;
import android.widget.Toast;

import org.qtproject.qt5.android.bindings.QtActivity;

public class NativeUtils extends QtActivity 
{

    public static int logToast(final String str,final QtActivity context)
    {
        // Toasts must be shown on the UI thread, so the call is posted there and returns before
        // the toast appears.
        context.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                Toast.makeText(context,str,  Toast.LENGTH_SHORT).show();
            }
        });
        // Returns 1 whatever happens to the posted toast.
        return 1;
    }

    void wakeLock(QtActivity context)
    {

        logToast("Wakelock on", context);

        try
        {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock  wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"disable device sleep");
            wl.acquire();
        }catch(Exception eX){
        // Any exception is only printed to standard output.
        System.out.println("WakeLock failed: "+eX.toString()); }
    }

}
