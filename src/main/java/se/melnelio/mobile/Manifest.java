/*
 * Declares the package's custom C2D_MESSAGE permission name as a string constant.
 */
package se.melnelio.mobile;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "se.melnelio.mobile.permission.C2D_MESSAGE";
  }
}
