package com.fenneLin.utils;

public class DeviceInfo {
}
