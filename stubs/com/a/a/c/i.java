// Stand-in: obfuscated outside initialisation value called from Application; its builder keeps the
// flag it is given and builds the value. Nothing else.
package com.a.a.c;

public class i {
    public final boolean flag;

    i(boolean flag) {
        this.flag = flag;
    }

    public static class a_2 {
        private boolean flag;

        public a_2 a(boolean flag) {
            this.flag = flag;
            return this;
        }

        public i a() {
            return new i(flag);
        }
    }
}
