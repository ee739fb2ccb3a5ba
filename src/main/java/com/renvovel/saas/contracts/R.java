package com.renvovel.saas.contracts;

public final class R {
    private R() {}
}
