/*
 * Adds getJSon to GenericAsyncTask; subclasses return from it the JSON body that their sendRequest
 * posts.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import org.json.JSONObject;

public abstract class GenericJSONAsyncTask extends GenericAsyncTask {
	
	public GenericJSONAsyncTask(Context ctx) {
		super(ctx);
	}
	
	protected abstract JSONObject getJSon();

}
