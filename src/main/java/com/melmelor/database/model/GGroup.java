/*
 * Holds one row of the GGROUP table as a plain mutable bean with no logic of its own. GGroupDao
 * fills a fresh instance from a cursor through the setters and reads the getters to bind insert
 * and update statements. Fields with primitive types map to NOT NULL columns, while boxed fields
 * may be null and are stored as SQL NULL.
 */
package com.melmelor.database.model;

/**
 * Entity mapped to table "GGROUP": a location group. id is the local row; idGGroup the server's group id.
 * state 0 = running; positionType 0 = fixed position, otherwise it follows the admin; timestamps are
 * epoch ms (repeating groups use only their time of day); actionRange is in metres.
 */
public class GGroup {

    /**
     * Null until the entity is inserted, when GGroupDao copies the row id back here; inserting
     * with a null id lets SQLite pick one.
     */
    private Long id;
    private Integer idGGroup;
    private String name;
    private Integer state;
    private String idAdmin;
    /**
     * Primitive, so a new GGroup starts at 0, which the class comment calls a fixed position,
     * unless it is set otherwise.
     */
    private int positionType;
    /**
     * Both timestamps are primitive and default to 0; the DAO always writes them, so an unset
     * value is stored as 0 and never as NULL.
     */
    private long timestampIni;
    private long timestampEnd;
    /**
     * Each repeat flag has three states, true, false, or null when never set, stored as 1, 0 or
     * NULL; unboxing a null flag, as in if (group.getRepeatMonday()), throws a
     * NullPointerException.
     */
    private Boolean repeatMonday;
    private Boolean repeatTuesday;
    private Boolean repeatWednesday;
    private Boolean repeatThursday;
    private Boolean repeatFriday;
    private Boolean repeatSaturday;
    private Boolean repeatSunday;
    /**
     * Latitude and longitude are nullable independently, so one may be stored without the other.
     */
    private Double latitudePosition;
    private Double longitudePosition;
    /**
     * Nullable, so a group stored without a range gives null here rather than 0.
     */
    private Integer actionRange;
    private Boolean userNotRange;
    /**
     * Primitive unlike userNotRange, so it always reads back as true or false and defaults to
     * false.
     */
    private boolean userNotConnectivity;

    /**
     * GGroupDao.readEntity uses this constructor and then sets every field from the cursor.
     */
    public GGroup() {
    }

    /**
     * Sets only the id; every other field keeps its Java default of null, 0 or false.
     */
    public GGroup(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getIdGGroup() {
        return idGGroup;
    }

    public void setIdGGroup(Integer idGGroup) {
        this.idGGroup = idGGroup;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getIdAdmin() {
        return idAdmin;
    }

    public void setIdAdmin(String idAdmin) {
        this.idAdmin = idAdmin;
    }

    public int getPositionType() {
        return positionType;
    }

    public void setPositionType(int positionType) {
        this.positionType = positionType;
    }

    public long getTimestampIni() {
        return timestampIni;
    }

    public void setTimestampIni(long timestampIni) {
        this.timestampIni = timestampIni;
    }

    public long getTimestampEnd() {
        return timestampEnd;
    }

    public void setTimestampEnd(long timestampEnd) {
        this.timestampEnd = timestampEnd;
    }

    public Boolean getRepeatMonday() {
        return repeatMonday;
    }

    public void setRepeatMonday(Boolean repeatMonday) {
        this.repeatMonday = repeatMonday;
    }

    public Boolean getRepeatTuesday() {
        return repeatTuesday;
    }

    public void setRepeatTuesday(Boolean repeatTuesday) {
        this.repeatTuesday = repeatTuesday;
    }

    public Boolean getRepeatWednesday() {
        return repeatWednesday;
    }

    public void setRepeatWednesday(Boolean repeatWednesday) {
        this.repeatWednesday = repeatWednesday;
    }

    public Boolean getRepeatThursday() {
        return repeatThursday;
    }

    public void setRepeatThursday(Boolean repeatThursday) {
        this.repeatThursday = repeatThursday;
    }

    public Boolean getRepeatFriday() {
        return repeatFriday;
    }

    public void setRepeatFriday(Boolean repeatFriday) {
        this.repeatFriday = repeatFriday;
    }

    public Boolean getRepeatSaturday() {
        return repeatSaturday;
    }

    public void setRepeatSaturday(Boolean repeatSaturday) {
        this.repeatSaturday = repeatSaturday;
    }

    public Boolean getRepeatSunday() {
        return repeatSunday;
    }

    public void setRepeatSunday(Boolean repeatSunday) {
        this.repeatSunday = repeatSunday;
    }

    public Double getLatitudePosition() {
        return latitudePosition;
    }

    public void setLatitudePosition(Double latitudePosition) {
        this.latitudePosition = latitudePosition;
    }

    public Double getLongitudePosition() {
        return longitudePosition;
    }

    public void setLongitudePosition(Double longitudePosition) {
        this.longitudePosition = longitudePosition;
    }

    public Integer getActionRange() {
        return actionRange;
    }

    public void setActionRange(Integer actionRange) {
        this.actionRange = actionRange;
    }

    public Boolean getUserNotRange() {
        return userNotRange;
    }

    public void setUserNotRange(Boolean userNotRange) {
        this.userNotRange = userNotRange;
    }

    public boolean getUserNotConnectivity() {
        return userNotConnectivity;
    }

    public void setUserNotConnectivity(boolean userNotConnectivity) {
        this.userNotConnectivity = userNotConnectivity;
    }
}
