/*
 * Four distinct int constants, 1 to 4; keeping them distinct lets a result handler tell them
 * apart.
 */
package it.galnetia.android.appning.utils;

public class RequestCode {
	public static final int ATTACH = 1;
	public static final int BACK = 2;
	public static final int CHOOSE_CONTACT = 3;
	public static final int FILE_SELECT_CODE = 4;
}
