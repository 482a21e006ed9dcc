package com.velnovex.data.utils;

import co.velnovex.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DfuUtils {

	/**
	 * Reads a file present in ${filepath} into a byteArray
	 * 
	 * @return the file contents, sized to the file length
	 */
	public static byte[] readByteArrayFrom(final String filepath) {

		File dfuFile = new File(filepath);
		// length() is 0 for a missing file, which gives an empty array.
		int size = (int) dfuFile.length();
		byte[] bytes = new byte[size];

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(dfuFile);
			// A single read call. Bytes it does not fill, or all bytes after an IOException, stay
			// zero in the returned array.
			fis.read(bytes, 0, bytes.length);
		} catch (IOException e) {
			Log.e("DfuUtils", "readByteArrayFrom: could not read file: " + dfuFile.getAbsolutePath(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e("DfuUtils", "readByteArrayFrom: could not close file: " + dfuFile.getAbsolutePath(), e);
				}
			}
		}

		return bytes;
	}
}
