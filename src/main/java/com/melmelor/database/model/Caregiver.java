/*
 * Holds a person's profile, contact, physical and medical details as one flat record. Gson fills
 * it from JSON, and it moves between Android components as a Parcelable. Gson matches JSON keys to
 * field names, except for the five fields whose @SerializedName gives another key. writeToParcel
 * emits 37 values in a fixed order, and the private Parcel constructor reads them back in that
 * order. Beneficiary repeats that read sequence, so all three lists must change together.
 */
package com.melmelor.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Caregiver implements Parcelable {

	/**
	 * Leaves every reference field null and every int 0. Gson can create instances through this
	 * no-argument constructor before it sets the fields present in the JSON. Beneficiary's parcel
	 * constructor calls it too.
	 */
	public Caregiver()
	{
		
	}
	
	//this is the user's id in the remote database
	@SerializedName("id")
        protected String id_caregiver;
        protected String nombre;
        protected String apellidos;
        protected String prefijo;
        protected String telefono;
        protected String email;
        protected String reg_type; //registration type of the user
        protected String id_remote; //identification of the remote user

        protected String sdk_afiliated_id;

        /**
         * Boxed, so it can be null when it comes from JSON or setNacimiento; it is parcelled as
         * null too.
         */
        protected Long nacimiento; //fecha nacimiento
        protected String genero;
        protected String pais_residencia;

        /**
         * These are plain ints, so a key missing from the JSON leaves 0. An absent value and a
         * real 0 look the same.
         */
        protected int recomendaciones;
        protected int verificado;

  //COMPLEMENTARY INFORMATION
        protected int user_height;
        /**
         * user_height and user_weight have no unit or range enforced here. Any int, including 0
         * when nothing was set, is stored and parcelled unchanged.
         */
        protected int user_weight;
        protected String user_complexion;
        protected String user_other_info;


        protected String user_hair_color;
        protected String user_hair_long;
        protected String user_hair_type;

        protected String user_eye_color;
        protected  String user_ethnicity;


  //MEDICAL INFORMATION
        protected String user_medical_history;

        protected String user_medical_info;

        protected String user_allergies;


        protected String user_medical_center;

        protected String afiliate_number;


  //emergency contact name/phone/link
        @SerializedName("contactname")
        protected String contact_name;
        /**
         * Like contact_name, the phone and link are read from keys without the underscore:
         * contactphone and contactlink.
         */
        @SerializedName("contactphone")
        protected String contact_phone;
        @SerializedName("contactlink")
        protected String contact_link;

        /**
         * Read from the JSON key acceptedterms. Nothing here checks its value.
         */
        @SerializedName("acceptedterms")
        protected int accepted_terms;
        protected String idioma;
        protected String collective_id;


        protected String photo;


        protected String docType;
        protected String docNum;








        /**
         * Exposes the field under the name id_caregiver, although JSON exchanges it under the key
         * id.
         */
        public String getId_caregiver()
        {
                return id_caregiver;
        }

        public void setId_caregiver(String id_caregiver)
        {
                this.id_caregiver = id_caregiver;
        }

        public String getNombre()
        {
                return nombre;
        }

        public void setNombre(String nombre)
        {
                this.nombre = nombre;
        }

        public String getApellidos()
        {
                return apellidos;
        }

        public void setApellidos(String apellidos)
        {
                this.apellidos = apellidos;
        }

        public String getPrefijo()
        {
                return prefijo;
        }

        public void setPrefijo(String prefijo)
        {
                this.prefijo = prefijo;
        }

        public String getTelefono()
        {
                return telefono;
        }

        public void setTelefono(String telefono)
        {
                this.telefono = telefono;
        }

        public String getEmail()
        {
                return email;
        }

        public void setEmail(String email)
        {
                this.email = email;
        }

        public String getReg_type()
        {
                return reg_type;
        }

        public void setReg_type(String reg_type)
        {
                this.reg_type = reg_type;
        }

        public String getId_remote()
        {
                return id_remote;
        }

        public void setId_remote(String id_remote)
        {
                this.id_remote = id_remote;
        }

        public String getSdk_afiliated_id()
        {
                return sdk_afiliated_id;
        }

        public void setSdk_afiliated_id(String sdk_afiliated_id)
        {
                this.sdk_afiliated_id = sdk_afiliated_id;
        }

        /**
         * May return null, since nacimiento is a boxed Long. Unboxing the result into a long
         * without a check throws NullPointerException.
         */
        public Long getNacimiento()
        {
                return nacimiento;
        }

        /**
         * Accepts null, which leaves nacimiento empty.
         */
        public void setNacimiento(Long nacimiento)
        {
                this.nacimiento = nacimiento;
        }

        public String getGenero()
        {
                return genero;
        }

        public void setGenero(String genero)
        {
                this.genero = genero;
        }

        public String getPais_residencia()
        {
                return pais_residencia;
        }

        public void setPais_residencia(String pais_residencia)
        {
                this.pais_residencia = pais_residencia;
        }

        /**
         * recomendaciones and verificado are ints, so their getters give 0 when nothing was set.
         */
        public int getRecomendaciones()
        {
                return recomendaciones;
        }

        public void setRecomendaciones(int recomendaciones)
        {
                this.recomendaciones = recomendaciones;
        }

        public int getVerificado()
        {
                return verificado;
        }

        public void setVerificado(int verificado)
        {
                this.verificado = verificado;
        }

        public int getUser_height()
        {
                return user_height;
        }

        public void setUser_height(int user_height)
        {
                this.user_height = user_height;
        }

        public int getUser_weight()
        {
                return user_weight;
        }

        public void setUser_weight(int user_weight)
        {
                this.user_weight = user_weight;
        }

        public String getUser_complexion()
        {
                return user_complexion;
        }

        public void setUser_complexion(String user_complexion)
        {
                this.user_complexion = user_complexion;
        }

        public String getUser_other_info()
        {
                return user_other_info;
        }

        public void setUser_other_info(String user_other_info)
        {
                this.user_other_info = user_other_info;
        }

        public String getUser_hair_color()
        {
                return user_hair_color;
        }

        public void setUser_hair_color(String user_hair_color)
        {
                this.user_hair_color = user_hair_color;
        }

        public String getUser_hair_long()
        {
                return user_hair_long;
        }

        public void setUser_hair_long(String user_hair_long)
        {
                this.user_hair_long = user_hair_long;
        }

        public String getUser_hair_type()
        {
                return user_hair_type;
        }

        public void setUser_hair_type(String user_hair_type)
        {
                this.user_hair_type = user_hair_type;
        }

        public String getUser_eye_color()
        {
                return user_eye_color;
        }

        public void setUser_eye_color(String user_eye_color)
        {
                this.user_eye_color = user_eye_color;
        }

        public String getUser_ethnicity()
        {
                return user_ethnicity;
        }

        public void setUser_ethnicity(String user_ethnicity)
        {
                this.user_ethnicity = user_ethnicity;
        }

        public String getUser_medical_history()
        {
                return user_medical_history;
        }

        public void setUser_medical_history(String user_medical_history)
        {
                this.user_medical_history = user_medical_history;
        }

        public String getUser_medical_info()
        {
                return user_medical_info;
        }

        public void setUser_medical_info(String user_medical_info)
        {
                this.user_medical_info = user_medical_info;
        }

        public String getUser_allergies()
        {
                return user_allergies;
        }

        public void setUser_allergies(String user_allergies)
        {
                this.user_allergies = user_allergies;
        }

        public String getUser_medical_center()
        {
                return user_medical_center;
        }

        public void setUser_medical_center(String user_medical_center)
        {
                this.user_medical_center = user_medical_center;
        }

        public String getAfiliate_number()
        {
                return afiliate_number;
        }

        public void setAfiliate_number(String afiliate_number)
        {
            this.afiliate_number = afiliate_number;
        }


        public String getContact_name() {
            return contact_name;
        }

        public void setContact_name(String contact_name) {
            this.contact_name = contact_name;
        }

        public String getContact_phone() {
            return contact_phone;
        }

        public void setContact_phone(String contact_phone) {
            this.contact_phone = contact_phone;
        }

        public String getContact_link() {
            return contact_link;
        }

        public void setContact_link(String contact_link) {
            this.contact_link = contact_link;
        }


        public int getAccepted_terms() {
                return accepted_terms;
        }

        public void setAccepted_terms(int accepted_terms) {
                this.accepted_terms = accepted_terms;
        }


    public String getIdioma() {
        return idioma;
    }

    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    public String getCollective_id() {
        return collective_id;
    }

    public void setCollective_id(String collective_id) {
        this.collective_id = collective_id;
    }

    public String getPhoto() {
            return photo;
    }

    public void setPhoto(String photo) {
            this.photo = photo;
    }



        public String getDocType() {
            return docType;
        }

        public void setDocType(String docType) {
            this.docType = docType;
        }

        public String getDocNum() {
            return docNum;
        }

        public void setDocNum(String docNum) {
            this.docNum = docNum;
        }



        /**
         * Returns 0 because the parcel carries only strings, ints and a Long, with no file
         * descriptors.
         */
        @Override
        public int describeContents() {
                return 0;
        }

        /**
         * Defines the parcel layout as 37 values. The ints sit at positions 13 to 16 and 32,
         * nacimiento is at position 10, and every other value is a string. Caregiver(Parcel) and
         * Beneficiary(Parcel) read by position, so inserting, removing or reordering a write here
         * without the same change in both readers misaligns every later field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.id_caregiver);
                dest.writeString(this.nombre);
                dest.writeString(this.apellidos);
                dest.writeString(this.prefijo);
                dest.writeString(this.telefono);
                dest.writeString(this.email);
                dest.writeString(this.reg_type);
                dest.writeString(this.id_remote);
                dest.writeString(this.sdk_afiliated_id);
                // writeValue keeps a null nacimiento null.
                dest.writeValue(this.nacimiento);
                dest.writeString(this.genero);
                dest.writeString(this.pais_residencia);

                // These four ints sit between pais_residencia and user_complexion, and the readers
                // must call readInt at exactly these slots.
                dest.writeInt(this.recomendaciones);
                dest.writeInt(this.verificado);

                dest.writeInt(this.user_height);
                dest.writeInt(this.user_weight);

                dest.writeString(this.user_complexion);
                dest.writeString(this.user_other_info);

                dest.writeString(this.user_hair_color);
                dest.writeString(this.user_hair_long);
                dest.writeString(this.user_hair_type);
                dest.writeString(this.user_eye_color);
                dest.writeString(this.user_ethnicity);

                dest.writeString(this.user_medical_history);
                dest.writeString(this.user_medical_info);

                dest.writeString(this.user_allergies);
                dest.writeString(this.user_medical_center);
                dest.writeString(this.afiliate_number);

             // The emergency contact strings follow afiliate_number and come before the
             // accepted_terms int.
             dest.writeString(this.contact_name);
             dest.writeString(this.contact_phone);
             dest.writeString(this.contact_link);

                // accepted_terms is the only int after the first block of four, and it separates
                // the contact strings from idioma.
                dest.writeInt(this.accepted_terms);

                dest.writeString(this.idioma);
                dest.writeString(this.collective_id);
                dest.writeString(this.photo);

                // docType and docNum are the last values written, so a field appended after them
                // needs a matching read only at the end of both Parcel constructors.
                dest.writeString(this.docType);
                dest.writeString(this.docNum);

        }

        /**
         * Private, so only CREATOR can reach it. Beneficiary cannot call it and keeps its own copy
         * of this read sequence.
         */
        private Caregiver(Parcel in) {
                this.id_caregiver = in.readString();
                this.nombre = in.readString();
                this.apellidos = in.readString();
                this.prefijo = in.readString();
                this.telefono = in.readString();
                this.email = in.readString();
                this.reg_type = in.readString();
                this.id_remote = in.readString();
                this.sdk_afiliated_id = in.readString();
                // Pairs with writeValue. If the read order drifted and this slot held another
                // type, the cast to Long would throw ClassCastException.
                this.nacimiento = (Long) in.readValue(Long.class.getClassLoader());
                this.genero = in.readString();
                this.pais_residencia = in.readString();
                // recomendaciones and verificado are read with readInt to match the writeInt calls
                // at positions 13 and 14.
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

                // accepted_terms, at position 32, is the only int between the contact strings and
                // idioma.
                this.accepted_terms = in.readInt();
                this.idioma = in.readString();
                this.collective_id = in.readString();
                this.photo = in.readString();
                this.docType = in.readString();
                this.docNum = in.readString();

        }

        /**
         * Builds a plain Caregiver, because nothing in the written data records the subtype. A
         * parcel written by a Beneficiary comes back as a Beneficiary only when
         * Beneficiary.CREATOR reads it.
         */
        public static final Parcelable.Creator<Caregiver> CREATOR = new Parcelable.Creator<Caregiver>() {
                public Caregiver createFromParcel(Parcel source) {
                        return new Caregiver(source);
                }

                // Used when a whole array of Caregiver is read from a parcel. The returned
                // elements start out null.
                public Caregiver[] newArray(int size) {
                        return new Caregiver[size];
                }
        };



}
