/*
 * Holds app-wide values: intent and bundle extra names as enums, SharedPreferences file names,
 * HTTP timeouts and service URLs. It also holds chat defaults, the radius values and age bounds,
 * and the JSON field names with their wire text. LOG_NAME, the timeouts and the URLs are static
 * but not final, so any code can reassign them at run time, and every later reader sees the
 * change.
 */
package it.galnetia.android.appning.utils;

public class Constants {
	
	// Bundle params
	public enum BundleParams {
		SEARCH_TYPE,
		ORDER_ID
	}

	//LOG name
	public static String LOG_NAME = "Appning";
	
	/**
	 * Preferences opens this file for every keyed read and write. LogManager's tag, LOG_NAME, has
	 * the same text but is a separate field.
	 */
	public static final String PREF_NAME = "Appning";
	/**
	 * A separate file holding only city name to id pairs, so getAll on it returns cities and
	 * nothing else.
	 */
	public static final String PREF_CITIES_NAME = "Appning_cities";
	
	//HTTP 
	public static int HTTP_TIMEOUT_CONNECTION_MSEC = 18000; 
	/**
	 * Both timeouts are in milliseconds: 18 and 20 seconds.
	 */
	public static int HTTP_TIMEOUT_SOCKET_MSEC = 20000;  
	
	// Base URL of the web services, without a trailing slash
	public static String END_POINT_PATH = "http://127.0.0.1:8080/appning/ws-appning";
	
	/**
	 * String.format fills the two %s placeholders in order, and the query asks for venues within
	 * radius 500.
	 */
	public static String FOURSQUARE_API_CHECKIN_PATTERN = "http://127.0.0.1:8080/v2/venues/search?ll=%s,%sf&intent=browse&radius=500&oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN&v=20130904";
	
	//Intent extras
	public enum IntentExtras {
		CALLER,
		CHECKIN_PLACE_NAME,
		CHECKIN_PLACE_LAT,
		CHECKIN_PLACE_LNG,
		GENDER,
		IMG_URL,
		IMG_ID,
		LAT,
		LNG,
		PLACE_ID,
		PLACE_NAME,
		PREMIUM_EXCEPTION_MESSAGE,
		PROFILE_ID
	}
	
	//chat
	public static final int DEFAULT_CHAT_REFRESH_MSEC = 30000;
	/**
	 * The refresh value above is 30000 ms, which is 30 seconds.
	 */
	public static final int DEFAULT_CHAT_NUMBER_ROWS = 50;
	
	//setting
	public static final int RADIUS_0 = 500;
	/**
	 * RADIUS_0 to RADIUS_4 are what Commons.getRadius returns for indexes 0 to 4, and RADIUS_1 is
	 * also its fallback.
	 */
	public static final int RADIUS_1 = 5000;
	public static final int RADIUS_2 = 10000;
	public static final int RADIUS_3 = 15000;
	public static final int RADIUS_4 = 20000;
	
	/**
	 * When passed to Commons.getRadius, this 0 selects RADIUS_0, 500, not a distance of zero.
	 */
	public static final int DEFAULT_RADIUS = 0;
	public static final int DEFAULT_AGE_START = 18;
	public static final int DEFAULT_AGE_END = 70;
	
	/**
	 * Each constant carries its exact JSON key text, which getName returns. That text can differ
	 * from the constant's name(): EMAIL_USER_INVITED maps to "email_user_ivited". Callers must
	 * therefore use getName.
	 */
	public enum JSONParameter {
		
		ADDRESS("address"),
		AGE_END("age_end"),
		AGE_START("age_start"),
		B_DATE("b_date"),
		DATA("data"),
		DATA_UPDATE("data_update"),
		COINS("coins"),
		CREDITI("crediti"),
		DATA_NASCITA("data_nascita"),
		DATA_SCADENZA_PREMIUM("data_scadenza_premium"),
		DISTANCE("distance"),
		EMAIL("email"),
		MY_EMAIL("my_email"),
		EMAIL_USER_INVITED("email_user_ivited"),
		ETA("eta"),
		ID("id"),
		ID_CITTA("id_citta"),
		ID_FB("id_fb"),
		ID_FOTO("id_foto"),
		ID_LOCALE_FSQ("id_locale_fsq"),
		ID_USER("id_user"),
		ID_USER_END("id_user_end"),
		ID_USER_START("id_user_start"),
		ID_UTENTE("id_utente"),
		ID_UTENTE_END("id_utente_end"),
		ID_UTENTE_START("id_utente_start"),
		IS_ALWAYS_PREMIUM("is_always_premium"),
		IS_PREMIUM("is_premium"),
		LAT("lat"),
		LINGUA("lingua"),
		LINK_FOTO_PROFILO("link_foto_profilo"),
		LNG("lng"),
		LOCATION("location"),
		MESSAGE("message"),
		NAME("name"),
		NICKNAME("nickname"),
		NOME_CITTA("nome_citta"),
		PASSWORD("password"),
		RADIUS("radius"),
		
		IS_BLOCCATO("is_bloccato"),
		IS_BOMBA("is_bomba"),
		IS_MIRACOLO("is_miracolo"),
		IS_PREFERITO("is_preferito"),
		LAST_MSG_ID("last_msg_id"),
		LINK_FOTO_BIG("link_foto_big"),
		LINK_FOTO_THUMB("link_foto_thumb"),
		NASCITA("nascita"),
		NOME("nome"),
		NUMBER_ROWS("number_rows"),
		RAGGIO("raggio"),
		RESPONSE("response"),
		RESULT("result"),
		SESSO("sesso"),
		SESSO_INTEREST("sesso_interest"),
		SESSO_PREFERITO("sesso_preferito"),
		TESTO("testo"),
		TEXT("text"),
		TOKEN("token"),
		TYPE("type"),
		TXT("txt"),
		VENUES("venues"),
		
		
		/**
		 * The lone semicolon ends the constant list. The trailing comma before it is legal, so new
		 * constants can be added above it.
		 */
		;
		
		/**
		 * Set once by the constructor and never changed.
		 */
		private String jsonParamName;
		
		private JSONParameter(String name) {
			this.jsonParamName = name;
		}
		
		public String getName() {
			return jsonParamName;
		}
	}
}
