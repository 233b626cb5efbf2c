/*
 * Static file helpers for the book library: readable sizes, recursive deletion, opening a file in
 * another app by MIME type, classifying book files by extension, and reading a file's length.
 * deleteDirectory builds on deleteRecursively, and the others stand alone.
 */
package com.fenneLin.file;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.FileNameParser;
import com.fenneLin.utils.Tracer;

import java.io.File;
import java.math.BigDecimal;

import lib.common.text.util.StringUtils;

public class BookFileHelper {

	/**
	 * 格式化文件大小
	 */
 	public static String formatSize(long size){
		// Divides by 1024 until the value is below 1024 or TB is reached, then rounds half up to
		// two places. For example, 1536 gives "1.50KB" and 1048576 gives "1.00MB". Sizes under
		// 1024 print as whole bytes such as "512B", and anything past 1024 TB stays in TB.
		int type=0;
		StringBuilder builder=null;
		if(size>=1024){
			double ret=size/1024.0;
			if(ret>=1024){
				ret=ret/1024;
				if(ret >=1024){
					ret=ret/1024;
					if(ret>=1024){
						ret=ret/1024;
						type=4;
					}else type=3;
				}else type=2;
			}else type=1;
			BigDecimal b1=new BigDecimal(ret).setScale(2,BigDecimal.ROUND_HALF_UP);
			builder=new StringBuilder(b1.toString());
		}else {
			builder=new StringBuilder();
			builder.append(size);
		}
		
		
		if(type==0)builder.append("B");
		else if(type==1)builder.append("KB");
		else if(type==2)builder.append("MB");
		else if(type==3)builder.append("GB");
		else builder.append("TB");
		return builder.toString();
	}
	
	/**
	 * 递归删除文件
	 */
	public static boolean deleteRecursively(File aDirectory,boolean delSelf) {
		// Returns true only if every child was removed. delSelf is also passed down, so with false
		// the nested directories stay behind empty yet still count as removed. A null listing, as
		// for a plain file or an unreadable path, returns true.
		boolean result = false;
		File[] childs = aDirectory.listFiles();
		if (childs != null) {
			int total = childs.length;
			int total_del = 0;
			for (File child : childs) {
				if (child.isFile())
					result = child.delete();
				else if (child.isDirectory())
					result = deleteRecursively(child,delSelf);
				if (result)
					total_del++;
			}
			/*
			 * if the total counts of file equal to the total deleted
			 * files,all deleted
			 */
			result = (total_del == total);
			//删除本身也要删除
			if (result && delSelf)
				result = aDirectory.delete();
		} else
			result = true;
		return result;
	}
	
	public static boolean openFile(String path) {
		File file =new File(path);
		boolean aResult = false;
        FileNameParser xFNP = new FileNameParser(path);
        
        String xExt = xFNP.Ext();
        // An unknown extension returns false without trying to launch anything.
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(xExt);
        if (mimeType != null) {

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is required because the activity is started from the application
				// context rather than from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				
				NetSdkManager.getAppContext().startActivity(intent);
				
				aResult = true;
			} catch (Exception e) {
				
				// A failed launch, for example when no app handles the type, returns false.
				Tracer.Info("No Default 3rd App found");
			}
        }
        
        return aResult;
	}
	/**
	 * 删除文件夹
	 */
	public static boolean deleteDirectory(String directoryPath) {
		boolean deleted = false;
		File directory = new File(directoryPath);
		// Non-directories and missing paths return false.
		if (directory.isDirectory()) {
			deleted = deleteRecursively(directory,true);
		}
		return deleted;
	}
	
	/**
	 * 获取书籍文件类型
	 */
	public static int getFileType(String fileName) {
		// 0:umd 2:其他 3:epub/ipub 4:ibe
		int type = 2;
		// Only the text after the last dot counts, compared case-insensitively, so "a.tar.UMD"
		// gives 0 and a name without a dot gives 2.
		int index = fileName.lastIndexOf('.');
		if (index != -1) {
			String ext = fileName.substring(index + 1);

			if (ext.compareToIgnoreCase("umd") == 0)
				type = 0;
			else if (ext.compareToIgnoreCase("epub") == 0
					|| ext.compareToIgnoreCase("ipub") == 0)
				type = 3;
			else if (ext.compareToIgnoreCase("ibe") == 0)
				type = 4;
		}

		return type;
	}

	public static long getFileSize(String path) {
		long size = 0;
		// Returns 0 for an empty path, a missing file or a directory.
		if (!StringUtils.isEmpty(path)) {
			File file=new File(path);
			if(file.isFile())
				size = file.length();
		}
		return size;
	}

}
