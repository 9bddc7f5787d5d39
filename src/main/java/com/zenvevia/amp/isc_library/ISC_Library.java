/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenvevia.amp.isc_library;

public class ISC_Library {
}
