/*
 * Holds one user record as eleven strings, one per column of the userInfo table, which UserDao
 * fills from a cursor and writes back.
 */
package com.ixtazo.mn.data;

public class UserInfo {
    /**
     * Field order matches the table's column order, which UserDao relies on when it copies values
     * by index. userId is the primary key used in every lookup and update.
     */
    private String userId; // 用户id
    private String agentId;
    private String roles; // 角色
    private String elderId; // 上级id
    private String agentName;
    /**
     * coins, mons, monPost and monGet map to the e_coins, e_mons, e_mon_post and e_mon_gett
     * columns. Like every field here they are kept as text, so any numeric meaning is left to
     * callers.
     */
    private String coins;
    private String mons;
    private String monPost;
    private String monGet;
    /**
     * Holds the expiretime column text as stored, with no parsing or checking here.
     */
    private String expireTime;// 过期时间
    private String bail;

    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAgentId() {
        return agentId;
    }
    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }


    public String getRoles() {
        return roles;
    }
    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getElderId() {
        return elderId;
    }
    public void setElderId(String elderId) {
        this.elderId = elderId;
    }

    public String getAgentName() {
        return agentName;
    }
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getCoins() {
        return coins;
    }
    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getMons() {
        return mons;
    }
    public void setMons(String mons) {
        this.mons = mons;
    }

    public String getMonPost() {
        return monPost;
    }
    public void setMonPost(String monPost) {
        this.monPost = monPost;
    }

    public String getMonGet() {
        return monGet;
    }
    public void setMonGet(String monGet) {
        this.monGet = monGet;
    }

    public String getExpireTime() {
        return expireTime;
    }
    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getBail() {
        return bail;
    }
    public void setBail(String bail) {
        this.bail = bail;
    }

    @Override
    public String toString() {
        // Labels largely follow the column names. Every value except userid is wrapped in single
        // quotes, and a null field prints as null.
        return "Users{" +
                "userid=" + userId +
                ",agentid='" + agentId + '\'' +
                ",roles='" + roles + '\'' +
                ",elderid='" + elderId + '\'' +
                ",agentname='" + agentName + '\'' +
                ",e_coins='" + coins + '\'' +
                ",e_mons='" + mons + '\'' +
                ",e_mon_post='" + monPost + '\'' +
                ",e_mon_get='" + monGet + '\'' +
                ",expiretime='" + expireTime + '\'' +
                ",bail='" + bail + '\'' +
                '}';
    }
}
