package com.gallador.fairbidunityads;

public final class R {
    private R() {}
}
