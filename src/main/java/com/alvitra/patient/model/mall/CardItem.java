package com.alvitra.patient.model.mall;

import java.io.Serializable;

/**
 * A card of the product detail's image pager. The pager's adapter now pages ProductImageInfo, so
 * this only names the type of the detail screen's unused card list.
 */
public class CardItem implements Serializable {
}
