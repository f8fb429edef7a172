/*
 * Writes debug log lines tagged with the calling class's simple name and prefixed with the calling
 * method's name. info is the only entry point. It calls log, which finds the caller at a fixed
 * stack depth, formats "method_INFO : message" and sends it through Log.d. logLevel is private and
 * never changed here, so every call logs.
 */
package app.util;

import android.util.Log;

public class LogUtils {
    private static int logLevel = 0;

    private static StackTraceElement getCaller() {
        // Index 5 passes the runtime's frames for getStackTrace and those of getCaller, log and
        // info, landing on info's caller. Adding another wrapper layer shifts which frame is
        // reported.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[5];
        return caller;
    }

    private static String getSimpleClassName(StackTraceElement caller) {
        String className = caller.getClassName();
        // Keeps the text after the last dot; a name without a dot is returned whole because
        // lastIndexOf gives -1.
        String simpleName = className.substring(className.lastIndexOf('.') + 1, className.length());
        return simpleName;
    }

    private static String formatLogMessage(StackTraceElement caller, String prefix, String message) {
        String methodName = caller.getMethodName();
        String msg;
        if (message == null) {
            // A null message gives just "method_PREFIX" without the separator.
            msg = StringUtils.format("%s_%s", methodName, prefix);
        } else {
            msg = StringUtils.format("%s_%s : %s", methodName, prefix, message);
        }
        return msg;
    }

    private static void log(String prefix, String message) {
        if (logLevel == 0) {
            StackTraceElement caller = getCaller();
            String className = getSimpleClassName(caller);
            String msg = formatLogMessage(caller, prefix, message);
            Log.d(className, msg);
        }
    }

    public static void info(String message) {
        String prefix = "INFO";
        log(prefix, message);
    }
}
