/*
 * Formats an object for debug text: its simple class name, or its identity hash code as hex
 * digits.
 */
package app.coroutines;

public final class DebugStrings {
    private DebugStrings() {
    }

    public static String className(Object o) {
        return o.getClass().getSimpleName();
    }

    public static String hexAddress(Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }
}
