/*
 * Holds one alarm record as ten string fields and moves it across Android parcels. writeToParcel
 * writes the fields in a fixed order, and the private Parcel constructor reads them back in that
 * same order. CREATOR is the way to build an instance from a parcel. getType turns the stored
 * numeric activation code into a constant name through a static lookup table. The fields are
 * protected so ActiveAlarm can write and read them directly.
 */
package com.melmelor.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class AlarmHistory implements Parcelable{
	protected String id;
	protected String id_user_original;
	protected String opened;
	protected String lat;
	protected String lon;
	protected String estado;
	protected String type;
	protected String ha_finalizado;
	protected String validada;
	protected String epoch;

	/**
	 * Built once when the class loads. Keys are the codes "0" to "9" as strings, so a stored type
	 * of "4" reads back as ACT_METHOD_FALL, while "12" comes back as "12".
	 */
	private final static Map<String, String> activationMethods = createMap();
	private static Map<String, String> createMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("0", "ACT_METHOD_BUTTON");
		map.put("1", "ACT_METHOD_REGRESSION");
		map.put("2",  "ACT_METHOD_EARPHONES");
		map.put("3",  "ACT_METHOD_DECELERATION");
		map.put("4",  "ACT_METHOD_FALL");
		map.put("5",  "ACT_METHOD_HIT");
		map.put("6",  "ACT_METHOD_BLUETOOTH");
		map.put("7",  "ACT_METHOD_BEATINGS");
		map.put("8",  "ACT_METHOD_ASSISTANCE");
		map.put("9",  "ACT_METHOD_CAREGIVER");
		return map;
	}




	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId_user_original() {
		return id_user_original;
	}
	public void setId_user_original(String id_user_original) {
		this.id_user_original = id_user_original;
	}
	
	public String getOpened() {
		return opened;
	}
	public void setOpened(String opened) {
		this.opened = opened;
	}
	
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	
	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
	}
	
	public String getEstado() {
		return estado;
	}
	public void setEstado(String estado) {
		this.estado = estado;
	}
	
	public String getType() {
		// Maps the activation method code to its name; unknown codes are returned as they are.
		return activationMethods.getOrDefault(type, type);
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getHa_finalizado() {
		return ha_finalizado;
	}
	public void setHa_finalizado(String ha_finalizado) {
		this.ha_finalizado = ha_finalizado;
	}
	
	public String getValidada() {
		return validada;
	}
	public void setValidada(String validada) {
		this.validada = validada;
	}
	
	public String getEpoch() {
		return epoch;
	}

	public void setEpoch(String epoch) {
		this.epoch = epoch;
	}
	
	/**
	 * Leaves every field null. ActiveAlarm's parcel constructor calls it and then fills the fields
	 * itself.
	 */
	public AlarmHistory(){}
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the raw type field rather than getType(), so a code such as "4" survives a round
		// trip as "4". This sequence is the parcel layout that both Parcel constructors read.
		dest.writeString(this.id);
		dest.writeString(this.id_user_original);
		dest.writeString(this.opened);
		dest.writeString(this.lat);
		dest.writeString(this.lon);
		dest.writeString(this.estado);
		dest.writeString(this.type);
		dest.writeString(this.ha_finalizado);
		dest.writeString(this.validada);
		dest.writeString(this.epoch);
	}

	/**
	 * Must read in exactly the sequence writeToParcel wrote. A field written as null comes back
	 * null from readString.
	 */
	private AlarmHistory(Parcel in) {
		this.id = in.readString();
		this.id_user_original = in.readString();
		this.opened = in.readString();
		this.lat = in.readString();
		this.lon = in.readString();
		this.estado = in.readString();
		this.type = in.readString();
		this.ha_finalizado = in.readString();
		this.validada = in.readString();
		this.epoch = in.readString();
	}

	public static final Parcelable.Creator<AlarmHistory> CREATOR = new Parcelable.Creator<AlarmHistory>() {
		public AlarmHistory createFromParcel(Parcel source) {
			return new AlarmHistory(source);
		}

		public AlarmHistory[] newArray(int size) {
			return new AlarmHistory[size];
		}
	};

}
