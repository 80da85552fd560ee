/*
 * Holds one chat entry as built from the chat-list reply: its id, the other participant, the
 * update time and last message id as strings, two flags and a counter. Getters and setters store
 * and return values with no checks, and Serializable allows Java serialization.
 */
package it.galnetia.android.appning.models;

import java.io.Serializable;

public class Chat implements Serializable{
	
	/**
	 * Kept fixed so serialized instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = -7499324502098225055L;
	
	private String id;
	private People people; //l'altro utente
	private String dataUpdate;
	private String lastMsgId;
	private boolean isMiracolo;
	private boolean isBomba;
	/**
	 * Starts at 0, and the chat-list task never sets it.
	 */
	private int numChat=0;
	
	
	public People getPeople() {
		return people;
	}
	public void setPeople(People people) {
		this.people = people;
	}
	public int getNumChat() {
		return numChat;
	}
	public void setNumChat(int numChat) {
		this.numChat = numChat;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDataUpdate() {
		return dataUpdate;
	}
	public void setDataUpdate(String dataUpdate) {
		this.dataUpdate = dataUpdate;
	}
	public String getLastMsgId() {
		return lastMsgId;
	}
	public void setLastMsgId(String lastMsgId) {
		this.lastMsgId = lastMsgId;
	}
	public boolean isMiracolo() {
		return isMiracolo;
	}
	public void setMiracolo(boolean isMiracolo) {
		this.isMiracolo = isMiracolo;
	}
	public boolean isBomba() {
		return isBomba;
	}
	public void setBomba(boolean isBomba) {
		this.isBomba = isBomba;
	}
	

	

}
