/*
 * Static file helpers: copy streams a source into a new file at the destination, and move tries a
 * rename first and falls back to copy then delete. Failures are logged and returned as false
 * rather than thrown.
 */
package com.solnevan.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	/** The file's extension, by the same rule as StringUtil.getSuffix. */
	public static String getSuffix(File file) {
		return StringUtil.getSuffix(file.getName());
	}

	public static boolean copy(String srcPath, String destPath) {
		try {
			// A missing source makes FileInputStream throw, giving false; otherwise the inner copy
			// closes the stream.
			return copy(new FileInputStream(srcPath), destPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Writes the stream to destPath, making its folders, and closes the stream. */
	public static boolean copy(InputStream in, String destPath) {
		if (in == null) {
			return false;
		}
		OutputStream out = null;
		try {
			File dest = new File(destPath);
			// A bare file name has no parent; the result of mkdirs is not checked, so a folder
			// that cannot be made shows up as the FileOutputStream error.
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int n;
			// Writes only the n bytes read on each pass; -1 marks the end of the input.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Both streams are closed on success and on failure; an error while closing is logged
			// and does not change the result.
			close(in);
			close(out);
		}
	}

	public static boolean move(String srcPath, String destPath) {
		File src = new File(srcPath);
		// renameTo can fail, e.g. between storage volumes; then the file is copied and the source
		// deleted, and a failed delete returns false though the copy exists.
		if (src.renameTo(new File(destPath))) {
			return true;
		}
		return copy(srcPath, destPath) && src.delete();
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
