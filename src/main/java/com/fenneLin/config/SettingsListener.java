package com.fenneLin.config;

/**
 * Marker interface with no methods; implementing it adds no obligations.
 */
public interface SettingsListener
{
}
