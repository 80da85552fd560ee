package it.galnetia.android.appning.models;

import java.io.Serializable;

public class Message implements Serializable {
	
	private static final long serialVersionUID = -2275167354907364128L;
	
	/**
	 * IN = ricevuto, OUT = inviato dall'utente corrente
	 */
	public enum Direction {
		IN,
		OUT
	}
	
	private String id;
	private String message;
	/**
	 * "yyyy-MM-dd HH:mm:ss" UTC from the server, or the "now" marker for a message just sent.
	 */
	private String time;
	private String messageType;
	private Direction direction;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public Direction getDirection() {
		return direction;
	}
	public void setDirection(Direction direction) {
		this.direction = direction;
	}

}
