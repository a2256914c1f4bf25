/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.jallafen.android.common;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.golfxfit.train.store.own.permission.C2D_MESSAGE";
  }
}
