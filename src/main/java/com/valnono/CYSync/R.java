package com.valnono.CYSync;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int icon = 2131165379;
    }

    public static final class layout {
        private layout() {}

        public static final int main = 2131427402;
    }
}
