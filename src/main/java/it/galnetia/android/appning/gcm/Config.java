package it.galnetia.android.appning.gcm;

public interface Config {
 
    // Google project id
    String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";
 
    /**
     * Tag used on log messages.
     */
    String TAG = "GCM Android Example";
 
    /**
     * Intent action string; senders and receivers must use this exact value to match.
     */
    String DISPLAY_MESSAGE_ACTION = "com.androidexample.gcm.DISPLAY_MESSAGE";
    
 
    /**
     * Key under which the message text travels as an intent extra.
     */
    String EXTRA_MESSAGE = "message";
}
