/*
 * Serializable response envelope with a status, a message, the server time and the address details
 * result.
 */
package com.alvitra.patient.view.wheelview.model;

import java.io.Serializable;

public class AddressModel implements Serializable {
    public int Status;
    public String Msg;
    public String ServerTime;
    public AddressDtailsEntity Result;
}
