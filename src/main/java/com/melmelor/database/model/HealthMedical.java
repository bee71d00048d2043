package com.melmelor.database.model;

/**
 * Entity mapped to table "HEALTH_MEDICAL": one entry of the user's medical history list.
 */
public class HealthMedical {

    private Long id;
    private String name;

    public HealthMedical() {
    }

    public HealthMedical(Long id) {
        this.id = id;
    }

    public HealthMedical(Long id, String name) {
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
