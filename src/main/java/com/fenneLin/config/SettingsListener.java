/*
 * Declares no methods, so a class can implement it without adding code.
 */
package com.fenneLin.config;

public interface SettingsListener
{
}
