package com.fenneLin.config;

/**
 * Empty interface; implementing it requires no methods.
 */
public interface SettingsCallback
{
}
