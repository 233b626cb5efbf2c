/*
 * An empty interface; implementing it requires no methods.
 */
package com.fenneLin.config;

public interface SettingsCallback
{
}
