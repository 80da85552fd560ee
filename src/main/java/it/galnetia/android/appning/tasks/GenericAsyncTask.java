package it.galnetia.android.appning.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.utils.Constants;

/**
 * Base dei task: sendRequest gira in background, poi onSuccess o onFailure sul thread UI.
 */
public abstract class GenericAsyncTask extends AsyncTask<Void, Void, Boolean> {
	
	protected Context ctx;
	
	private String errorMessage;
	
	/**
	 * ctx may be null: a failure with no message of its own then reports null.
	 */
	public GenericAsyncTask(Context ctx) {
		this.ctx = ctx;
	}
	
	protected String getEndPointPath() {
		return Constants.END_POINT_PATH;
	}
	
	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	protected abstract Boolean sendRequest();
	
	protected abstract void onSuccess();
	
	protected abstract void onFailure(String msg);
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return sendRequest();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (Boolean.TRUE.equals(result)) {
			onSuccess();
		} else {
			String msg = errorMessage;
			if (msg == null && ctx != null)
				msg = ctx.getString(R.string.generic_error);
			onFailure(msg);
		}
	}

}
