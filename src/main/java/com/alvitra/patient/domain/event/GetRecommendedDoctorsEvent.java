/*
 * Field-less event; nothing travels with it beyond its class.
 */
package com.alvitra.patient.domain.event;

public class GetRecommendedDoctorsEvent {

}
