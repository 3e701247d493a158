// Stand-in: obfuscated outside initialisation value called from Application; its builder a_3 keeps
// the parts it is given and builds the value. Nothing else.
package com.a.a;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    public final List<Object> parts;

    a_2(List<Object> parts) {
        this.parts = parts;
    }

    public static class a_3 {
        private final List<Object> parts = new ArrayList<>();

        public a_3 a(Object part) {
            parts.add(part);
            return this;
        }

        public a_2 a() {
            return new a_2(new ArrayList<>(parts));
        }
    }
}
