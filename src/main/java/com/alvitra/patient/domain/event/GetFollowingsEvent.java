/*
 * Empty event class; its type alone distinguishes it from others.
 */
package com.alvitra.patient.domain.event;

public class GetFollowingsEvent {

}
