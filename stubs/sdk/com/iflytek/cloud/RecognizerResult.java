// Stand-in for the iFlytek speech SDK's RecognizerResult (no registry serves it). Own code written
// from the app's callers: the JSON text of one recognition result.
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
