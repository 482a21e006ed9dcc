package com.github.druk.rx2dnssd;

public final class R {
    private R() {
    }
}
