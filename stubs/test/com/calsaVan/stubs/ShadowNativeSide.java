// Stand-in for the native (Qt C++) program's end of CppNativeCallsForOtaUpdate.cbUpdate, whose
// body lives in that program and is not here. It records each progress report in order and
// prints it as one line. Registered for every Robolectric run in robolectric.properties.
package com.calsaVan.stubs;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.calsaVan.CppNativeCallsForOtaUpdate")
public class ShadowNativeSide
{
    private static final List<String> progress = new ArrayList<>();

    @Implementation
    protected static synchronized void cbUpdate(String msg, int percentage)
    {
        String line = msg + " " + percentage + "%";
        progress.add(line);
        System.out.println("cbUpdate: " + line);
    }

    /** The progress lines received so far, oldest first, each as "msg percentage%". */
    public static synchronized List<String> progress()
    {
        return new ArrayList<>(progress);
    }

    public static synchronized void reset()
    {
        progress.clear();
    }
}
