/*
 * Builds layout values for a screen of a given height and width and a service name that selects
 * one of three hard-coded profiles. The constructor records the screen size and derives
 * screenSizes, scaleRatio and loadRatio, then calls loadProfile, which passes the name to
 * applyServiceProfile to fill the unit sizes and arrays. Some profile values use scaleRatio and
 * unitSize, so those must be set first. CardBean.applyConfig reads the resulting protected fields
 * directly.
 */
package com.ixtazo.mn.yhp.game.board.cardmodel.config;

public class CardConfig {
    protected String serviceName = "";
    protected float scaleRatio = 0.0f;
    protected float unitSize = 0.0f;
    protected float rowUnit = 0.0f;
    protected float heightUnit = 0.0f;
    protected float[] sideSlots = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] seatSlots = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] tableSlots = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] bottomSlots = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] screenSizes = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected int[] layoutFlags = new int[]{0, 0, 0};
    protected int[] positionOffsets = new int[]{0, 0, 0, 0, 0, 0};
    protected int[] colorRange = new int[]{0, 0, 0, 0, 0, 0, 0};
    protected float[] cardLayout = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] cardSpacing = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] tableMargins = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] popLayout = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected float[] panelLayout = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    protected double loadRatio;
    protected float width;
    protected float height;

    public CardConfig(float height,float width, String service) {
        // Height comes before width. For a height of 1080 and a width of 2340 this stores {1080,
        // 2340, 1.5, 1.828125}, and scaleRatio below is 2340/(1.5*1280) = 1.21875.
        screenSizes = new float[]{height,width,height/720.0f,width/1280.0f};
        // ratio of the screen's proportions to a 720x1280 reference screen
        scaleRatio = width/(height/720.0f*1280.0f);
        serviceName=service;
        // For example, 2340/1080 ≈ 2.1667. A height of 0 gives Infinity (NaN if width is also 0)
        // instead of an exception, and the same happens to scaleRatio.
        loadRatio = (double)width/(double)height;
        this.width=width;
        this.height=height;
        // Must follow the scaleRatio assignment. With its initial 0.0, popLayout in the first
        // profile would get zeros.
        loadProfile(service);
    }

    /**
     * A later call with a matching name overwrites the profile fields using the current
     * scaleRatio. An unmatched name changes nothing.
     */
    public void loadProfile(String service) {
        applyServiceProfile(service);

    }

    /**
     * A null service throws NullPointerException. An unknown name matches no branch and leaves
     * unitSize, rowUnit and the arrays at their current values.
     */
    public void applyServiceProfile(String service) {
        if (service.equals("Child_Dtmj_ZgzWrService")) {
            unitSize = 40;
            rowUnit = 43;
            layoutFlags = new int[]{4, 0, 0};
            positionOffsets = new int[]{0, 0, 78, 111, 35, 1};
            cardLayout = new float[]{0f, 1.42f, 1f, 1.15f, 670, 1200, 80};
            tableMargins = new float[]{20, 0, 1.5f, 9, 50, 50};
            cardSpacing = new float[]{0, 0, 0, 0, 0, 0, 0};
            // Indices 0 and 2 grow with scaleRatio: 6.9 at 1.0, about 8.41 at 1.21875. Index 6 is
            // 10*unitSize = 400, so unitSize must already be set.
            popLayout = new float[]{6.9f*scaleRatio, 8, 6.9f*scaleRatio, 1.7f, 78, 111, +10*unitSize, 135, 30};
            panelLayout = new float[]{8.5f*unitSize,140,46};
            colorRange = new int[]{0, 0, 185, 180, 20, 255, 1};
            sideSlots = new float[]{1, 0, 2, 3, 0};
            tableSlots = new float[]{1, 0, 0, 2.4f, 2f};
            seatSlots = new float[]{1, 1.6f, 2, 2.4f, 0};
            bottomSlots = new float[]{1, 1.7f, 0, 2.4f, 2f};
        }else if (service.equals("Child_Dtpq_ZgzService")){
            unitSize = 20;
            rowUnit = 30;
            layoutFlags = new int[]{4, 0, 0};
            positionOffsets = new int[]{0, 0, 60, 88, 35, 0};
            cardLayout = new float[]{0f, 1.4f, 1f, 1.18f, 810, 1279, 61};
            tableMargins = new float[]{20, 0, 1.5f, 9, 50, 50};
            cardSpacing = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            // temp stays 1 unless the screen is proportionally wider than 1280x720. At scaleRatio
            // 1.21875 it becomes 1.16875, and popLayout[0] becomes 4.0/1.16875 ≈ 3.42 instead of
            // 4.0.
            double temp=1;
             if (scaleRatio>1) temp=scaleRatio-0.05;
            popLayout = new float[]{(float)(4.0/temp), 4.5f,(float)(4.0/temp), 1.8f, 60, 88, +10*unitSize, 100,30};
            panelLayout = new float[]{8.5f*unitSize,140,46};
            colorRange = new int[]{0, 0, 175, 180, 25, 255, 1};
            sideSlots = new float[]{1, 0, 2.2f, 3, 0};
            tableSlots = new float[]{1, 6, 0, 2.4f, 1.96f};
            seatSlots = new float[]{1, 1.5f, 2.2f, 3, 0};
            bottomSlots = new float[]{1, 2, 0, 2.5f, 1.96f};
        }else if  (service.equals("Child_Wyiqp_ZgzService")){
            unitSize = 30;
            rowUnit = 50;
            layoutFlags = new int[]{4, 0, 0};
            positionOffsets = new int[]{0, 0, 60, 90, 35, 0};
            cardLayout = new float[]{0f, 1.5f, 1f, 1.18f, 810, 1279, 70};
            tableMargins = new float[]{20, 0, 1.5f, 9, 50, 50};
            cardSpacing = new float[]{8.5f, 17.1f, 8.5f, 6.6f, 650, 750, 32};
            double temp=1;
            if (scaleRatio>1) temp=scaleRatio-0.05;
            // Same shrink with a base of 5.5, giving about 4.71 at scaleRatio 1.21875. Index 6 is
            // 10*30 = 300.
            popLayout = new float[]{(float)(5.5/temp), 6.0f,(float)(5.5/temp), 1.8f, 60, 90, +10*unitSize, 105,25};
            panelLayout = new float[]{8.5f*unitSize,140,46};
            colorRange = new int[]{0, 0, 175, 180, 25, 255, 1};
            sideSlots = new float[]{1, 0, 2.2f, 3, 0};
            tableSlots = new float[]{1, 6, 0, 2.4f, 1.96f};
            seatSlots = new float[]{1, 1.5f, 2.2f, 3, 0};
            bottomSlots = new float[]{1, 2f, 0, 2.5f, 1.96f};
        }
    }
}
