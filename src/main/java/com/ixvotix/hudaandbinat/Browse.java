/*
 * Plain holder for one past question's fields. They are filled through the setters and read by
 * CustomAdapter to draw a row, and every field stays null until it is set.
 */
package com.ixvotix.hudaandbinat;

/**
 * One past question: its id, the question (title), its published answer and its day.
 */
public class Browse {
    private String qid, title, answer, day;

    public void setQid(String qid) { this.qid = qid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAnswer() { return answer; }
    public void setAnswer(String answer) { this.answer = answer; }
    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }
}
