/*
 * Empty subclass that places the inherited mslict class in the mslict_gp package.
 */
package com.calvoria.mslict_gp;

public class mslict extends com.calvoria.mslict.mslict {

}
