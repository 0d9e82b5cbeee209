// Stand-in for the quick_response_code library's ResultHandlerFactory. Not the real library.
package com.jwetherell.quick_response_code.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

public final class ResultHandlerFactory {
    private ResultHandlerFactory() {
    }

    /** The handler of the scanned code; the activity would serve the handler's actions, none of which are used. */
    public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
        return new ResultHandler(ResultParser.parseResult(rawResult));
    }
}
