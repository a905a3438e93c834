/*
 * Declares an empty public class with no fields or methods.
 */
package com.peltalor.stas;

public class UserAttributeKey {

}
