/*
 * Declares an empty class with no fields or methods.
 */
package com.fenneLin.chapter;

public class ReaderStub {
}
