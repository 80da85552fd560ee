/*
 * Serializable record of one poke: its id, the sender's nickname and user id, the date as the
 * String received, and a chat id. chatId can be set but has no getter, so only the other fields
 * can be read back.
 */
package it.galnetia.android.appning.models;

import java.io.Serializable;

public class Poke implements Serializable {
	
	private static final long serialVersionUID = 5806357093265426791L;
	
	private String id;
	/**
	 * Nickname di chi ha inviato il poke
	 */
	private String sender;
	/**
	 * Id utente di chi ha inviato il poke
	 */
	private String idUser;
	private String date;
	private String chatId;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getIdUser() {
		return idUser;
	}
	public void setIdUser(String idUser) {
		this.idUser = idUser;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

}
