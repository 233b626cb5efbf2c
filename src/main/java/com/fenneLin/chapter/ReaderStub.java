package com.fenneLin.chapter;

/**
 * Declares no fields or methods.
 */
public class ReaderStub {
}
