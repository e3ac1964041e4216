// Stand-in for the ad service's request (an ad service is not rebuilt): only what
// AbstractGobanActivity calls. It asks for nothing.
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public AdRequest addTestDevice(String device) {
        return this;
    }
}
