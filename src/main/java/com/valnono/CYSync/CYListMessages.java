/*
 * Declares an empty class with no fields or methods.
 */
package com.valnono.CYSync;

public class CYListMessages {
}
