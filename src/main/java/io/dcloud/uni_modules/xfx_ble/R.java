package io.dcloud.uni_modules.xfx_ble;

public final class R {
    private R() {
    }
}
