/*
 * Empty class with no fields or methods, so only its type carries meaning.
 */
package com.alvitra.patient.domain.event.mall;

public class ShopOrderSuccessEvent {
}
