package com.fenlefen.minedrop.files;

public final class R {
    private R() {
    }
}
