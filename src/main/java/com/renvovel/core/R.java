package com.renvovel.core;

public final class R {
    private R() {}
}
