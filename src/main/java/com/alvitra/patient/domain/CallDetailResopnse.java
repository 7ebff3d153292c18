/*
 * Wraps a single call record, reusing the Call type nested in CallListResponse.
 */
package com.alvitra.patient.domain;

import java.io.Serializable;

public class CallDetailResopnse implements Serializable {

    private static final long serialVersionUID = 6118072456112458024L;
    public CallListResponse.Call call;
}
