/*
 * Reuses the shared com.calvoria.mslict.mslict class unchanged under this package name.
 */
package com.calvoria.mfresh_airpurifier;

public class mslict extends com.calvoria.mslict.mslict {
}
