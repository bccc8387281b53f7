package com.valnono.cyformulaire;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon = 2131165379;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int main = 2131427402;

        private layout() {
        }
    }
}
