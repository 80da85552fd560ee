// Stand-in for the Facebook SDK 3 GraphUser: the /me answer of the stand-in Request.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
	String getId();

	String getFirstName();

	String getLastName();

	String getUsername();

	Object getProperty(String name);

	Map<String, Object> asMap();
}
