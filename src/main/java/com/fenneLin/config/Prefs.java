package com.fenneLin.config;

import java.util.List;

/**
 * Process-wide mutable settings held in static fields with no synchronization; all classes read
 * and write the same values.
 */
public class Prefs
{
	public static int fontSizeA = 0;
	public static int fontSizeB = 0;
	public static int marginC = 0;
	public static int marginD = 0;
	public static boolean enabledE = false;
	public static float scaleF = 0.0F;
	public static int spacingG = 0;
	public static boolean visibleH = false;
	public static boolean visibleI = false;
	public static int indexJ = 0;
	public static int indexK = 0;
	public static String nameL = null;
	public static boolean enabledM = false;
	public static String nameN = null;
	public static boolean enabledO = false;
	public static boolean enabledP = false;
	public static int countQ = 0;
	public static boolean enabledR = false;
	public static String nameS = null;
	public static int sizeT = 0;
	public static int sizeU = 0;
	public static int sizeV = 0;
	public static int sizeW = 0;
	/**
	 * Default widths are 30, 10 and 10. The array is shared, so changing one element changes it
	 * for every reader without reassigning the field.
	 */
	public static int[] columnWidths = new int[]{30, 10, 10};
	public static int sizeY = 0;
	public static int sizeZ = 0;
	public static int modeA = 0;
	public static String labelAA = null;
	public static boolean enabledAB = false;
	public static String labelAC = null;
	public static String labelAD = null;
	public static int indexAE = 0;
	/**
	 * Raw List that stays null until assigned; check for null before iterating.
	 */
	public static List itemList = null;
	/**
	 * Null until a folder is assigned; check before use.
	 */
	public static FileSession currentFolder = null;
	public static boolean enabledAH = false;
	public static boolean enabledAI = false;
	/**
	 * Built once at class load with order 0 to 4. This single instance is shared, so calling
	 * parse() on it changes it for every user.
	 */
	public static ColumnIndex defaultIndex = ColumnIndex.defaults();
	public static boolean enabledAA = false;
	public static int sizeAB = 0;
	public static int sizeAC = 0;
	public static int sizeAD = 0;
	public static int sizeAE = 0;
	public static int sizeAF = 0;
	public static String labelAG = null;
	public static int indexAH = 0;
	public static boolean enabledAI2 = false;
	public static int indexAJ = 0;
	public static int indexAK = 0;
	public static int indexAL = 0;
	public static boolean enabledAM = false;
	public static boolean enabledAN = false;
	public static boolean enabledAO = false;
	public static boolean enabledAP = false;
	public static boolean enabledAQ = false;
	public static boolean enabledAR = false;
	public static boolean enabledAS = false;
	public static boolean enabledAT = false;
	public static boolean enabledAU = false;
	public static int countAV = 0;
	public static int countAW = 0;
	public static int countAX = 0;
	public static boolean enabledAY = false;
	public static boolean enabledAZ = false;
	public static int limitB = 0;
	public static boolean enabledC2 = false;
	public static int limitD = 0;
	public static boolean enabledE2 = false;
	public static boolean enabledF = false;
	public static boolean enabledG = false;
	public static boolean enabledH = false;
	public static int valueI = 0;
	public static int valueJ = 0;
	public static int valueK = 0;
	public static int valueL = 0;
	public static int valueM = 0;
	public static int valueN = 0;
	public static int valueO = 0;
	public static int valueP = 0;
	public static int valueQ = 0;
	public static int valueR = 0;
	public static int valueS = 0;
	public static int valueT = 0;
	public static int valueU = 0;
	public static int valueV = 0;
	public static int valueW = 0;
	public static int valueX = 0;
	public static int valueY = 0;
	public static int valueZ = 0;
}
