package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * One entry of an order's charge_list. No code reads its contents yet, so it holds no fields.
 */
public class OrderDetailCharge implements Serializable{
}
