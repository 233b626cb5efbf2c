package com.fenneLin.utils;

public class GeneralUtil {
}
