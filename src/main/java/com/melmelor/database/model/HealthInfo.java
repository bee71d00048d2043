package com.melmelor.database.model;

/**
 * Entity mapped to table "HEALTH_INFO": one entry of the user's important medical information list.
 */
public class HealthInfo {

    private Long id;
    private String name;

    public HealthInfo() {
    }

    public HealthInfo(Long id) {
        this.id = id;
    }

    public HealthInfo(Long id, String name) {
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
