/*
 * Orders offer prices in ascending natural order, so the lowest ask sorts first.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;

import java.util.Comparator;

public class OfferMarketComparator implements Comparator<Price> {
  public int compare(Price first, Price second) {
    return first.compareTo(second);
  }
}
