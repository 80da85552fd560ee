/*
 * Declares one callback, updateListView, which receives a Context; each implementer decides how
 * its list is refreshed.
 */
package it.galnetia.android.appning.utils;

import android.content.Context;

public interface ListViewInterface {
	void updateListView(Context context);
}
