/*
 * A Caregiver subtype that adds no fields. It exists so a parcel can be rebuilt as this type
 * through its own CREATOR. Writing uses the inherited Caregiver.writeToParcel, and the private
 * constructor here reads the same 37 values back in the same order.
 */
package com.melmelor.database.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Beneficiary extends  Caregiver {

    private Beneficiary(Parcel in) {


        // Caregiver's Parcel constructor is private, so the empty one is called and the fields are
        // read directly. This list must follow Caregiver.writeToParcel item by item, or every
        // value after a mismatch lands in the wrong field.
        super();

        this.id_caregiver = in.readString();
        this.nombre = in.readString();
        this.apellidos = in.readString();
        this.prefijo = in.readString();
        this.telefono = in.readString();
        this.email = in.readString();
        this.reg_type = in.readString();
        this.id_remote = in.readString();
        this.sdk_afiliated_id = in.readString();
        // nacimiento was written with writeValue, so it has to be read with readValue, not
        // readLong.
        this.nacimiento = (Long) in.readValue(Long.class.getClassLoader());
        this.genero = in.readString();
        this.pais_residencia = in.readString();
        this.recomendaciones = in.readInt();
        this.verificado = in.readInt();
        this.user_height = in.readInt();
        this.user_weight = in.readInt();
        this.user_complexion = in.readString();
        this.user_other_info = in.readString();
        this.user_hair_color = in.readString();
        this.user_hair_long = in.readString();
        this.user_hair_type = in.readString();
        this.user_eye_color = in.readString();
        this.user_ethnicity = in.readString();
        this.user_medical_history = in.readString();
        this.user_medical_info = in.readString();
        this.user_allergies = in.readString();
        this.user_medical_center = in.readString();
        this.afiliate_number = in.readString();

        this.contact_name = in.readString();
        this.contact_phone = in.readString();
        this.contact_link = in.readString();

        this.accepted_terms = in.readInt();
        this.idioma = in.readString();
        this.collective_id = in.readString();
        this.photo = in.readString();
        this.docType = in.readString();
        this.docNum = in.readString();

    }

    /**
     * createFromParcel returns a Beneficiary, so data written by the inherited writeToParcel comes
     * back as this subtype.
     */
    public static final Parcelable.Creator<Beneficiary> CREATOR = new Parcelable.Creator<Beneficiary>() {
        public Beneficiary createFromParcel(Parcel source) {
            return new Beneficiary(source);
        }

        public Beneficiary[] newArray(int size) {
            return new Beneficiary[size];
        }
    };

}
