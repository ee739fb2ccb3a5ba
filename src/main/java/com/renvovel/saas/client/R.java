package com.renvovel.saas.client;

public final class R {
    private R() {}
}
