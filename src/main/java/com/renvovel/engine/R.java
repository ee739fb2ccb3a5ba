package com.renvovel.engine;

public final class R {
    private R() {}
}
