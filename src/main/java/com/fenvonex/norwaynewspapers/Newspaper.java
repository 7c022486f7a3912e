/*
 * Holds one mutable static sort mode shared across the whole process.
 */
package com.fenvonex.norwaynewspapers;

public class Newspaper {

  // "az" sorts by name, "usage" by counter, anything else by newspaper_order.
  public static String sortMode = "order";
}
