// Stand-in: obfuscated outside static initialiser called from Application with the value built
// by com.a.a.a_2.a_3; it keeps the context and that value and reaches nothing outside.
package b.a.a.a;

import android.content.Context;

public final class c_2 {
    private static Context context;
    private static Object value;

    private c_2() {
    }

    public static void a(Context c, Object v) {
        context = c.getApplicationContext();
        value = v;
    }
}
