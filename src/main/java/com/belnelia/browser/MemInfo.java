/*
 * Reports memory figures. getmem_UNUSED asks the system ActivityManager for available memory and
 * divides the bytes by 1024 to give kilobytes. getmem_TOTAL reads only the first line of
 * /proc/meminfo and parses the number found there. The two methods share no state.
 */
package com.belnelia.browser;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * 存储器TOOL类
 */
public class MemInfo {
	
	/**
	 * 获得可用内存
	 * @param mContext 上下文
	 * @return 可用内存
	 */
	public static long getmem_UNUSED(Context mContext) {
		
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		long MEM_UNUSED;
		MEM_UNUSED = mi.availMem;
		// 将获取的内存大小规格化
		MEM_UNUSED = MEM_UNUSED / 1024;

		return MEM_UNUSED;
	}

	/**
	 * 获得总内存
	 * @return 总内存
	 */
	public static long getmem_TOTAL() {

		long mTotal;

		String path = "/proc/meminfo";
		String content = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(path), 8);
			String line;
			if ((line = br.readLine()) != null) {
				content = line;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// If the file could not be read, content is still null and indexOf throws. For a line like
		// "MemTotal:  3882212 kB", the text between the colon and the first 'k' trims to
		// "3882212".
		int begin = content.indexOf(':');
		int end = content.indexOf('k');

		content = content.substring(begin + 1, end).trim();
		mTotal = Integer.parseInt(content);

		return mTotal;
	}
}
