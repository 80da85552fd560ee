/*
 * Copies a file into the app's private files directory, turning every failure into a logged false
 * result.
 */
package it.galnetia.android.appning.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	
	/**
	 * Copia src in ctx.getFilesDir()/newName. Non lancia eccezioni: in caso di errore logga e
	 * restituisce false.
	 */
	public static boolean saveFileToInternalStorage(Context ctx, File src, String newName) {
		// Missing arguments, or a source that is not a regular file (a directory or an absent
		// path), stop the copy before anything is opened.
		if (ctx == null || src == null || newName == null || !src.isFile()) {
			LogManager.warn("File non copiato: " + src + " -> " + newName);
			return false;
		}
		
		File dest = new File(ctx.getFilesDir(), newName);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// An existing file with the same name is truncated and overwritten.
			out = new FileOutputStream(dest);
			
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (Exception e) {
			LogManager.error("Errore nella copia di " + src + " in " + dest, e);
			return false;
		} finally {
			// Both streams are closed on every path, including after the return true above; an
			// error while closing is only printed and leaves the result unchanged.
			closeQuietly(in);
			closeQuietly(out);
		}
	}
	
	private static void closeQuietly(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
