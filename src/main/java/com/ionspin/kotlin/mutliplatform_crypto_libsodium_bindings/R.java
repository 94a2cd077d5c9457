package com.ionspin.kotlin.mutliplatform_crypto_libsodium_bindings;

public final class R {
    private R() {
    }

    public static final class string {
        public static int jna_library_appname = 2131623981;

        private string() {
        }
    }
}
