/*
 * Guesses the charset of a text file in several ways and locates the app's folders on external
 * storage. getFilecharset1 checks for a byte-order mark and then scans for UTF-8 byte patterns,
 * defaulting to GBK. getFilecharsetHTML looks for a charset= declaration. getFilecharset and
 * getCharsetOLD inspect only the leading bytes. Each folder getter creates its folder on demand
 * and returns null when external storage is missing or not writable. The download and export
 * folders depend on getApplicationFolder.
 */
package com.belnelia.browser.utils;

import android.os.Environment;

import com.belnelia.browser.ui.activities.BELNELIA;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IOUtils {
	

	private static final String APPLICATION_FOLDER = "belnelia";
	private static final String DOWNLOAD_FOLDER = "downloads";
	private static final String BOOKMARKS_EXPORT_FOLDER = "bookmarks-exports";

	public static String getFilecharset1(File cfile) {
		String charset = "GBK";
		InputStream bis = null;
		byte[] first3Bytes = new byte[3];
		try {
			boolean checked = false;
			bis = new BufferedInputStream(new FileInputStream(cfile));
			bis.mark(0);
			int read = bis.read(first3Bytes, 0, 3);
			if (read == -1)
				return charset;
			if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
				charset = "UTF-16LE";
				checked = true;
			} else if (first3Bytes[0] == (byte) 0xFE
					&& first3Bytes[1] == (byte) 0xFF) {
				charset = "UTF-16BE";
				checked = true;
			} else if (first3Bytes[0] == (byte) 0xEF
					&& first3Bytes[1] == (byte) 0xBB
					&& first3Bytes[2] == (byte) 0xBF) {
				charset = "UTF-8";
				checked = true;
			}
			// Rewinds to the start so the scan below also sees the first three bytes.
			bis.reset();
			if (!checked) {
                int loc = 0;
                // Stops at the first byte that decides the result. A 4-byte lead (0xF0 or higher)
                // or a stray continuation byte leaves GBK. A valid 2-byte sequence keeps scanning.
                // A 3-byte lead followed by two continuation bytes sets UTF-8 and stops. For
                // example, E4 B8 AD gives UTF-8, a lone C3 A9 reaches end of file as GBK, and a
                // pure ASCII file stays GBK.
                while ((read = bis.read()) != -1) {
                    loc++;
                    if (read >= 0xF0)
                        break;
                    // 单独出现BF以下的，也算是GBK
                    if (0x80 <= read && read <= 0xBF)
                    	break;
                    if (0xC0 <= read && read <= 0xDF) {
                        read = bis.read();
                        if (0x80 <= read && read <= 0xBF)
                            // 双字节 (0xC0 - 0xDF)
                        	continue;
                        else
                        	break;
                    } else if (0xE0 <= read && read <= 0xEF) {// 也有可能出错，但是几率较小
                        read = bis.read();
                        if (0x80 <= read && read <= 0xBF) {
                            read = bis.read();
                            if (0x80 <= read && read <= 0xBF) {
                                // 三字节
                            	charset = "UTF-8";
                            }
                        }
                        break;
                    }
                }
            }

		} catch (Throwable e) {
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Throwable e) {
				}
			}
		}
		return charset;
	}
	public static String getFilecharsetHTML(File file) {
		BufferedReader brd = null;
		String lstr;
		try {
			// Lines are decoded with the platform default charset, which is enough to find the
			// ASCII text "charset=".
			brd = new BufferedReader(new InputStreamReader(new FileInputStream(
					file)));
			while (true) {
				lstr = brd.readLine();
				if (lstr == null) {
					 break;
				}
				lstr = lstr.toLowerCase();
				// The first matching line decides, and on a single line a gb match wins over utf;
				// no match, or an I/O error, gives UTF-8.
				if (lstr.indexOf("charset=\"gb") != -1
						|| lstr.indexOf("charset=gb") != -1) {
					return "GBK";
				}
				if (lstr.indexOf("charset=\"utf") != -1
						|| lstr.indexOf("charset=utf") != -1) {
					return "UTF-8";
				}
			}
		} catch (Throwable e1) {
		} finally {
			if (brd != null) {
				try {
					brd.close();
				} catch (Throwable e1) {
				}
			}
		}
		return "UTF-8";
	}
	public static String getFilecharset(File file) {
        BufferedInputStream bin = null;
        String code = "UTF-8";
        try {
        	bin = new BufferedInputStream(new FileInputStream(file));
            byte[] b = new byte[3];
            // A short read leaves the zero-filled array, so empty or tiny files fall to GBK; only
            // a failure to open or read keeps UTF-8.
            bin.read(b);
			if (b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) {
				code = "UTF-8";
			} else {
				code = "GBK";
			}
        } catch (Throwable ex) {
        } finally {
        	if (bin != null) {
        		try {
        			bin.close();
                } catch (Throwable e1) {
                }
            }
        }
        return code==null?"GBK":code;
    }

	public static String getCharset22(String fileName) {
		return "UTF-8";
	}
	
	public static String getCharsetOLD(String fileName) {
		BufferedInputStream bin = null;
		String code = null;
		try {
			bin = new BufferedInputStream(new FileInputStream(fileName));
			// On an empty file both reads return -1, so p is -257 and the default GBK applies; EF
			// BB gives 0xefbb and UTF-8.
			int p = (bin.read() << 8) + bin.read();
			switch (p) {
			case 0xefbb:
				code = "UTF-8";
				break;
			case 0xfffe:
				code = "Unicode";
				break;
			case 0xfeff:
				code = "UTF-16BE";
				break;
			default:
				code = "GBK";
			}
		} catch (Throwable ex) {
			BELNELIA.log(ex);
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (Throwable e1) {
				}
			}
		}
		return code != null ? code : "GBK";
	}

	public static File getApplicationFolder() {
		File file = null;
		File root = Environment.getExternalStorageDirectory();
		if (root != null && root.canWrite()) {
			file = new File(root, APPLICATION_FOLDER);
			// The result of mkdir is not checked, so the returned File may not exist as a
			// directory.
			if (!file.exists())
				file.mkdir();
		}
		return file;
	}

	public static File getDownloadFolder() {
		File file = null;
		File root = getApplicationFolder();
		if (root != null) {
			file = new File(root, DOWNLOAD_FOLDER);
			if (!file.exists())
				file.mkdir();
		}
		return file;
	}

	public static File getBookmarksExportFolder() {
		File file = null;
		File root = getApplicationFolder();
		if (root != null) {
			file = new File(root, BOOKMARKS_EXPORT_FOLDER);
			if (!file.exists())
				file.mkdir();
		}
		return file;
	}

	public static List<String> getExportedBookmarksFileList() {
		List<String> result = new ArrayList<>();
		File folder = getBookmarksExportFolder();
		if (folder != null) {
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile()
							&& pathname.getPath().endsWith(".xml");
				}
			};
			File[] files = folder.listFiles(filter);
			for (File file : files)
				result.add(file.getName());
		}
		// Sorts names in reverse lexicographic order, so "b.xml" comes before "a.xml".
		Collections.sort(result, new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				return arg1.compareTo(arg0);
			}
		});
		return result;
	}
	
}
