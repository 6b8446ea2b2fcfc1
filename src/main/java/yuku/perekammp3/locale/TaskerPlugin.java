/*
 * Reads and writes the host-specific extras that a plug-in exchanges with its host through
 * Bundles. hostSupports fetches an Integer capability mask through getBundleValueSafe and tests
 * one bit; Condition.hostSupportsVariableReturn uses it for the variable-return bit.
 * addVariableBundle nests a Bundle of variables inside a result Bundle under the variable-replace
 * key.
 */
package yuku.perekammp3.locale;

import android.os.Bundle;

import yuku.perekammp3.util.AppLog;

@SuppressWarnings("WeakerAccess")
public class TaskerPlugin {
    public static class Condition {

        /**
        * @param pluginBundle The Bundle from the Intent received by the plug-in.
        * @return true if the host supports variable return
        */
        public static boolean hostSupportsVariableReturn(final Bundle pluginBundle) {
            return hostSupports(pluginBundle, TaskerPlugin.HOST_SUPPORTS_VARIABLE_RETURN);
        }
    }

    public static void addVariableBundle(final Bundle resultBundle, final Bundle vars) {
        resultBundle.putBundle(VARIABLE_REPLACE_KEYS, vars);
    }


    /**
     * Returns the value under key only when its runtime class equals expectedClass exactly, so a
     * subclass is rejected. A null bundle, missing key, null value or wrong type all give null;
     * the last two also log a warning that names methodNameForLog.
     */
    static Object getBundleValueSafe(Bundle bundle, String key, Class<?> expectedClass, String methodNameForLog) {
        if (bundle == null) return null;

        if (bundle.containsKey(key)) {
            Object val = bundle.get(key);
            if (null == val) {
                AppLog.w("TaskerPlugin", methodNameForLog + ": " + key + ": null value");
            } else if (val.getClass() == expectedClass) {
                return val;
            } else {
                AppLog.w("TaskerPlugin", methodNameForLog + ": " + key + ": expected " + expectedClass.getName() + ", got " + val.getClass().getName());
            }
        }
        return null;
    }

    static boolean hostSupports(Bundle pluginBundle,
                                         int hostCapability) {
        Integer val = (Integer)getBundleValueSafe(pluginBundle, HOST_CAPABILITIES, Integer.class, "hostSupports");
        // A missing or non-Integer mask counts as unsupported. For example, a mask of 6 (binary
        // 110) & 4 gives 4, which is supported, while a mask of 3 gives 0.
        return val != null && (val & hostCapability) > 0;
    }


    public static final String HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    public static final String VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLES";

    /**
     * Bit 2, value 4, of the host capability mask.
     */
    public final static int HOST_SUPPORTS_VARIABLE_RETURN = 1 << 2;
}
