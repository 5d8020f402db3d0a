package com.briravan.sub.v2.vpn;

/** Connect refused because the account has hit its device cap. */
public final class DeviceLimitException extends Exception {
    private final int limit;

    public DeviceLimitException(int limit) {
        // The message is fixed text; the actual cap travels separately in limit.
        super("Достигнут лимит устройств");
        this.limit = limit;
    }

    public final int getLimit() {
        return limit;
    }
}
