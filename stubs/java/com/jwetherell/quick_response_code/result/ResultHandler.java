// Stand-in for the quick_response_code library's ResultHandler: what a scanned code says, parsed
// by zxing. Not the real library.
package com.jwetherell.quick_response_code.result;

import com.google.zxing.client.result.ParsedResult;

public class ResultHandler {
    private final ParsedResult result;

    ResultHandler(ParsedResult result) {
        this.result = result;
    }

    /** The parsed contents as text to show, without carriage returns. */
    public CharSequence getDisplayContents() {
        return result.getDisplayResult().replace("\r", "");
    }
}
