/*
 * Integer ids for the binding properties: 0 is _all and 1 is timeHelper, the same pairs
 * InnerBrLookup in DataBinderMapperImpl maps back to names.
 */
package com.dralevia.faxi;

public class BR {
  public static final int _all = 0;

  public static final int timeHelper = 1;
}
