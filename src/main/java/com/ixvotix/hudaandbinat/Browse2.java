/*
 * Plain holder for one winner's fields. They are filled through the setters and read by
 * CustomAdapter2 to draw a row, and every field stays null until it is set.
 */
package com.ixvotix.hudaandbinat;

/**
 * One winner: user id, name, country and the day won.
 */
public class Browse2 {
    private String uid, name, country, day;

    public void setUid(String uid) { this.uid = uid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }
}
