package com.melmelor.database.model;

/**
 * Entity mapped to table "ALLERGIES": one entry of the user's allergy list.
 */
public class Allergies {

    private Long id;
    private String name;

    public Allergies() {
    }

    public Allergies(Long id) {
        this.id = id;
    }

    public Allergies(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
