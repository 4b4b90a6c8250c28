package com.ixvotix.hudaandbinat;

/**
 * One winner: user id, name, the country (kept under email) and the day won.
 */
public class Browse2 {
    private String uid, name, email, day;

    public void setUid(String uid) { this.uid = uid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }
}
