/*
 * Empty class with no fields or methods, so only its type carries meaning.
 */
package com.alvitra.patient.domain.event.bindphone;

public class BindMobilePhoneEvent {
}
