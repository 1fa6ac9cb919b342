// Stand-in for com.github.lukaspili.reactivebilling.response.Response (ReactiveBilling), under the
// obfuscated name the callers use: a billing response code.
package com.github.lukaspili.reactivebilling.d;

public class e_2 {

    private final int responseCode;

    public e_2(final int responseCode) {
        this.responseCode = responseCode;
    }

    /** isSuccess */
    public boolean a_() {
        return responseCode == 0;
    }

    /** getResponseCode */
    public int e() {
        return responseCode;
    }
}
