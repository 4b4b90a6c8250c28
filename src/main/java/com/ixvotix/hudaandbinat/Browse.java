package com.ixvotix.hudaandbinat;

/**
 * One past question: its id, the question (title), its published answer (qus) and its day.
 */
public class Browse {
    private String qid, title, qus, day;

    public void setQid(String qid) { this.qid = qid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getQus() { return qus; }
    public void setQus(String qus) { this.qus = qus; }
    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }
}
