package com.fenneLin.utils;

public class DeviceUtil {
}
