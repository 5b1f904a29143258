/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.renralia.joshige.ouji.en;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.renralia.joshige.ouji.en.permission.C2D_MESSAGE";
  }
}
