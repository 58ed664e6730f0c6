/*
 * Inherits all behaviour unchanged from the shared com.calvoria.mslict.mslict class.
 */
package com.calvoria.mfresh;

public class mslict extends com.calvoria.mslict.mslict {

}
