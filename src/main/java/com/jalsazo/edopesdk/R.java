package com.jalsazo.edopesdk;

public final class R {
    private R() {
    }

    static public final class string {
        static public int app_name;

        private string() {
        }

        static {
            app_name = 2131886109;
        }
    }
}
