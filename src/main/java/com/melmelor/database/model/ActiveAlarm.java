/*
 * Extends the alarm record with a chat room string and carries it across Android parcels.
 * writeToParcel appends chatRoom after the ten inherited fields, and the private Parcel
 * constructor reads those fields back in the same order before reading chatRoom.
 */
package com.melmelor.database.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ActiveAlarm extends AlarmHistory {
    private String chatRoom;
    public String getChatRoom() {
        return  chatRoom;
    }

    public void setChatRoom(String chatRoom)
    {
        this.chatRoom = chatRoom;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.chatRoom);
    }

    /**
     * The superclass Parcel constructor is private, so this one repeats its read sequence. A field
     * added to AlarmHistory.writeToParcel must also be read here at the same position, or every
     * later value, chatRoom included, shifts into the wrong field.
     */
    private ActiveAlarm(Parcel in) {
        super();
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
        this.chatRoom = in.readString();
    }

    public static final Parcelable.Creator<ActiveAlarm> CREATOR = new Parcelable.Creator<ActiveAlarm>() {
        public ActiveAlarm createFromParcel(Parcel source) {
            return new ActiveAlarm(source);
        }

        public ActiveAlarm[] newArray(int size) {
            return new ActiveAlarm[size];
        }
    };

}
