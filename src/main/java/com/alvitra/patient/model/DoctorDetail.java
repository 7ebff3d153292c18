/*
 * Declares an empty class with no fields or methods.
 */
package com.alvitra.patient.model;

public class DoctorDetail {
}
