/*
 * Plain data holder for one user's usage-time record. Every field is a String, including the in,
 * out and upload times, whose format is set by the callers.
 */
package com.ixtazo.mn.usetime;

public class AppUseTimeBean {
    private String  userId;
    private String  roles;
    private String inTime;
    private String outTime;
    private String upTime;
    //补充说明(扩展字段)
    private String notes;



    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getUpTime() {
        return upTime;
    }

    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    @Override
    public String toString() {
        // Debug text whose labels follow the database column names, such as "outime", not the
        // field names.
        return "AppusetimeBean [userid=" + userId + ", roles=" + roles + ", intime=" + inTime + ", outime=" + outTime
                + ", uptime=" + upTime
                + ", notes="+notes+"]";
    }

}
