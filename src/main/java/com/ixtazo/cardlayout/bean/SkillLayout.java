/*
 * Builds a fixed set of layout numbers for one of several named services, scaled to the screen
 * size given at construction. The constructor records the screen dimensions and derives unitScale
 * and aspectRatio, then calls select, which passes the name to applyConfig. There, a chain of
 * exact string comparisons picks one branch that overwrites the scalar fields and replaces each
 * array with a new one. Some branches fold unitScale or aspectRatio into their values, so both
 * must be set before applyConfig runs. The getters then hand those arrays out as they are, under
 * names that differ from the fields.
 */
package com.ixtazo.cardlayout.bean;

import android.util.Log;

public class SkillLayout {

    /**
     * Height divided by width; only the Child_FhSkService branch reads it, to choose between two
     * value sets.
     */
    protected float aspectRatio = 0;

    protected String serviceName = "";

    /**
     * Stays 0 until the constructor sets it; values that branches build from it are fixed when
     * applyConfig runs and do not follow later changes.
     */
    protected float unitScale = 0;

    protected float baseSize = 0;

    protected float baseOffset = 0;

    protected float padding = 0;

    /**
     * These zero-filled defaults are what a name with no matching branch leaves in place.
     */
    protected float[] primaryAnchors = new float[]{0, 0, 0, 0, 0};

    protected float[] secondaryAnchors = new float[]{0, 0, 0, 0, 0};

     protected float[] tertiaryAnchors = new float[]{0, 0, 0, 0, 0};

     protected float[] zeroOffsets = new float[]{0, 0, 0, 0, 0};

     /**
      * Replaced in the constructor by a four-element array, so only indices 0 to 3 exist
      * afterwards.
      */
     protected float[] screenScales = new float[]{0, 0, 0, 0, 0};

     protected int[] modeFlags = new int[]{0, 0, 0};

       protected int[] bounds = new int[]{0, 0, 0, 0, 0, 0};

      protected int[] limits = new int[]{0, 0, 0, 0, 0, 0, 0};

     protected float[] hitBox = new float[]{0, 0, 0, 0, 0, 0, 0};

     protected float[] rangeBox = new float[]{0, 0, 0, 0, 0, 0, 0};

     protected float[] sizeTable = new float[]{0, 0, 0, 0, 0, 0, 0};

     protected float[] metrics = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0};

        protected float[] fxParams = new float[]{0, 0, 0, 0, 0};

  /**
   * serviceName must be non-null, since applyConfig calls equals on it and a null name throws
   * NullPointerException.
   */
  public SkillLayout(float screenWidth, float screenHeight,String serviceName) {

      // 宽、高，以及相对 720x1280 基准的横纵缩放
      screenScales = new float[]{screenWidth, screenHeight, screenWidth / 720F, screenHeight / 1280F};

      // Vertical scale divided by horizontal scale; e.g. a 1080x2340 screen gives 2340 / (1280 *
      // 1.5) = 1.21875.
      unitScale = screenHeight / (1280F * (screenWidth / 720F));

       this.serviceName=serviceName;

       // Set before select because the Child_FhSkService branch reads it; moved after select, that
       // branch would see 0 and take the values meant for a ratio of 2 or less.
       aspectRatio=screenHeight/screenWidth;

      select(serviceName);
    }

    /**
     * Only delegates; it does not update the serviceName field, so getServiceName keeps returning
     * the constructor's name. A name with no branch leaves every field as it was, including values
     * from an earlier match.
     */
    public void select(String serviceName) {
        applyConfig(serviceName);
    }

    /**
     * Names are compared exactly and case-sensitively, and at most one branch runs. Each branch
     * assigns baseSize before metrics and fxParams because both embed baseSize times a factor,
     * e.g. 40 * 8 = 320 here.
     */
    public void applyConfig(String serviceName) {

        if (serviceName.equals("Child_Wl_SkhService")) {

            baseSize = 40;

            baseOffset = 51;

            modeFlags=new int[]{4,0,0};

            bounds = new int[]{0, 0, 80, 105,30,1};

            hitBox=new float[]{0,1.54f,1,1.26f,1240,1279,68};

            // Six values here, while some branches use four and the default has seven, so readers
            // of getDpArea must not assume one length.
            sizeTable=   new float[]{20,0,1.5f,9,50,50};

            rangeBox=new float[]{8.5f,17.1f,8.5f,6.6f,650,750,32};

            metrics=   new float[]{7.2f,12f,7.2f,2.3f,80,110,baseSize * 8,130,30};

           // Three elements in every branch against five in the default, so readers of
           // getTwoOutArea must not assume the default length.
           fxParams=new float[]{baseSize * 8, 156, 70};

            limits = new int[]{0, 0, 185, 180, 20, 254,2};

           primaryAnchors=new float[]{1,0,4.5f,2.15f,0};
           secondaryAnchors=new float[]{1,1.90f,4.5f,2.12f,0};
           tertiaryAnchors=new float[]{1,4.0f,0,2f,1.42f};

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        } else if (serviceName.equals("Child_Zjsk_SkhService")) {

            baseSize = 27;

            baseOffset = 32;

            modeFlags=new int[]{4,0,0};

            bounds = new int[]{0, 0, 66, 90,42,1};

            hitBox=new float[]{0,1.44f,1,1.24f,1220,1279,51};

            sizeTable=   new float[]{20,0,1.5f,9,50,50};

            rangeBox=new float[]{8.5f,17.1f,8.5f,6.6f,650,750,32};

            metrics=   new float[]{7.1f,6.3f,7.1f,2.18f,66,90,baseSize * 8,110,42};

            fxParams =new float[]{baseSize * 8, 120, 31};

            limits=new int[]{0, 0, 185, 180, 20, 255,1};

            primaryAnchors=new float[]{1,0,3.0f,2.15f,0};
            secondaryAnchors=new float[]{1,1.90f,3.0f,2.12f,0};
            tertiaryAnchors=new float[]{1,4.0f,0,2f,1.5f};

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        } else if (serviceName.equals("Child_yhl_SkService")) {

            baseSize = 28;

            baseOffset = 32;

            modeFlags=new int[]{4,1,1};

            bounds = new int[]{0, 0, 70, 100,42,1};

            hitBox=new float[]{0,1.44f,1,1.22f,1150,1279,46};

            sizeTable=   new float[]{20,0,1.5f,9,50,50};

            rangeBox=new float[]{7.2f,0,7.2f,9,610,700,26};


            // metrics[0] and metrics[2] scale with unitScale, e.g. 1.21875 * 8.3 ≈ 10.12 on a
            // 1080x2340 screen, where the first two branches use fixed numbers.
            metrics =new float[]{unitScale * 8.3f, 3.3f, unitScale * 8.3f, 2, 70, 100, baseSize * 10, 115, 42};

            fxParams =new float[]{baseSize * 10, 120, 31};
            limits=new int[]{0, 0, 185, 180, 20, 255,1};
            primaryAnchors=new float[]{1,0,0,2.1f,0};
            secondaryAnchors=new float[]{1,1.9f,0,2.12f,0};
            tertiaryAnchors=new float[]{0,4.0f,0,2f,1.5f};

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        } else if (serviceName.equals("Child_yhl_SkhService")) {

            // Same as the Child_yhl_SkService branch except modeFlags, metrics[1] and the three
            // anchor arrays.
            baseSize = 28;

            baseOffset = 32;

            modeFlags=new int[]{4,0,0};

            bounds = new int[]{0, 0, 70, 100,42,1};

            hitBox=new float[]{0,1.44f,1,1.22f,1150,1279,46};

            sizeTable=   new float[]{20,0,1.5f,9,50,50};

            rangeBox=new float[]{7.2f,0,7.2f,9,610,700,26};


            metrics =new float[]{unitScale * 8.3f, 8, unitScale * 8.3f, 2, 70, 100, baseSize * 10, 115, 42};

            fxParams =new float[]{baseSize * 10, 120, 31};
            limits=new int[]{0, 0, 185, 180, 20, 255,1};
            primaryAnchors=new float[]{1,0,2,2.1f,0};
            secondaryAnchors=new float[]{1,1.9f,2,2.12f,0};
            tertiaryAnchors=new float[]{1,3.8f,0,1.8f,1.7f};

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        } else if (serviceName.equals("Child_HggameYbService")) {

            baseSize = 24;

            baseOffset = 33;

            modeFlags=new int[]{4,1,0};

            bounds = new int[]{0, 0, 70, 100,26,1};

            hitBox=new float[]{0,1.454f,1,1.28f,1100,1279,45};

            sizeTable=   new float[]{0,0,0,0};

            rangeBox=new float[]{0,0,0,0,0,0,0};

            metrics =new float[]{unitScale * 6.8f, 4, unitScale * 6.8f, 1.9f, 70, 100, baseSize * 10, 130, 30};

            fxParams =new float[]{baseSize * 8.5f, 140, 46};

            limits=new int[]{0, 0, 130, 180, 25, 255,2};

            primaryAnchors=new float[]{1,0,0,3.0f,0};
            secondaryAnchors=new float[]{1,1.540f,0,3.0f,0};
            tertiaryAnchors=new float[]{1,3.0f,0,3.0f,0};

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        } else if (serviceName.equals("Child_Zjyx_LsskService")) {

            baseSize = 25;

            baseOffset = 35;

            modeFlags=new int[]{4,1,1};

            bounds = new int[]{0, 0, 70, 100,50,3};

            hitBox=new float[]{0,1.375f,1,1.2f,1240,1280,56};

            rangeBox=new float[]{6.4f,300,6.4f,7,710,800,32};

            sizeTable=   new float[]{0,0,0,0};

            metrics =new float[]{unitScale * 7.2f, 6, unitScale * 7.2f, 2, 65, 90, baseSize * 7.5f, 125, 32};

            fxParams =new float[]{baseSize * 7.5f, 145, 32};

            limits=new int[]{0, 0, 180, 180, 30, 255,2};

            primaryAnchors=new float[]{1,0,3.2f,2.0f,0};
            secondaryAnchors=new float[]{1,2.2f,3.2f,1.9f,0};
            tertiaryAnchors=new float[]{0,7.6f,0,1.3f,1.7f};

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        }else if (serviceName.equals("Child_Bbmj_SkService")) {

            // e1 and the anchor choice below share one threshold: a unitScale above 2.2 gives e1 =
            // 14 and the first anchor set, while a 1080x2340 screen (1.21875) keeps 7.4.
            float e1=7.4f;
           if(unitScale>2.2){
            e1=14;
            }

            // Logs unitScale at error level each time this branch runs.
            Log.e("Bbmj","acleft="+unitScale);

            baseSize = 27;

            baseOffset = 28;

            modeFlags=new int[]{4,0,0};

            bounds = new int[]{0, 0, 60, 85,30,0};

            hitBox=new float[]{0,1.5f,1,1.2f,1200,1279,51};

            sizeTable=   new float[]{20,0,1.5f,9,50,50};

            rangeBox=new float[]{8.5f,17.1f,8.5f,6.6f,650,750,32};

            // metrics[0] and metrics[2] divide by unitScale instead of multiplying, e.g. 6.3 /
            // 1.21875 ≈ 5.17; a unitScale of 0, from a zero height, makes them Infinity.
            metrics =new float[]{6.3f / unitScale, e1, 6.3f / unitScale, 2.2f, 60, 85, baseSize * 8, 105, 30};

            fxParams =new float[]{baseSize * 8, 156, 70};

            limits = new int[]{0, 0, 184, 180, 20, 255,345};

            // Above 2.2, the third value of the first two anchor arrays is 1.8 instead of 2.0 and
            // tertiaryAnchors[4] is 2.5 instead of 2.0.
            if(unitScale>2.2){
                primaryAnchors=new float[]{1,0,1.8f,2.1f,0};
                secondaryAnchors=new float[]{1,1.9f,1.8f,2.11f,0};
                tertiaryAnchors=new float[]{1,4.0f,0,2.0f,2.5f};
            }else {
                primaryAnchors=new float[]{1,0,2.0f,2.1f,0};
                secondaryAnchors=new float[]{1,1.9f,2.0f,2.11f,0};
                tertiaryAnchors=new float[]{1,4.0f,0,2.0f,2.0f};
            }

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        }  else if (serviceName.equals("Child_Hlmj_SkService")) {

            baseSize = 24;

            baseOffset = 31;

            modeFlags=new int[]{4,0,0};

            bounds = new int[]{0, 0, 62, 82,35,1};

            hitBox=new float[]{0,1.318f,1,1.16f,1050,1279,55};

            rangeBox=new float[]{0,0,0,0,0,0,0};

            sizeTable=   new float[]{0,0,0,0};

            metrics=   new float[]{7,4.51f,7,1.84f,62,82,baseSize * 10,110,30};

            fxParams =new float[]{baseSize * 8.5f, 140, 46};

            limits=new int[]{0, 0, 200, 180, 27, 255,33};

            primaryAnchors=new float[]{1,0,1.99f,2.4f,0};
            secondaryAnchors=new float[]{1,1.8f,1.99f,2.3f,0};
            tertiaryAnchors=new float[]{1,2.8f,0,2.5f,2.0f};

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        } else if (serviceName.equals("Child_Bbzj_SkService")) {

            baseSize = 28;

            baseOffset = 28;

            modeFlags=new int[]{4,0,0};

            bounds = new int[]{0, 0, 62, 86,28,1};

            hitBox=new float[]{0,1.46f,1,1.2f,1050,1279,52};

            rangeBox=new float[]{0,0,0,0,0,0,0};

            sizeTable=   new float[]{0,0,0,0};

            metrics=   new float[]{4.8f,6.9f,4.8f,2.2f,60,86,baseSize * 8,100,30};

            fxParams =new float[]{baseSize * 8.5f, 140, 46};

            limits=new int[]{0, 0, 185, 180, 25, 255,33};

            primaryAnchors=new float[]{1,0,2.0f,2.1f,0};
            secondaryAnchors=new float[]{1,1.9f,2.0f,2.2f,0};
            tertiaryAnchors=new float[]{1,2.8f,0,2.5f,2.0f};

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        }

        else if (serviceName.equals("Child_FhSkService")) {

             // Values for a ratio of 2 or less; e.g. 1080x1920 (ratio 1.78, unitScale 1.0) keeps
             // top 1150, height 55 and xcrem 9.
             int generalHeight = 55;
             int generalTop = 1150;
             float xcrem = unitScale * 9;

            // Strictly above 2, e.g. 1080x2340 (ratio about 2.17), switches to top 1090, height 53
            // and xcrem = 1.21875 * 7.1 ≈ 8.65; a ratio of exactly 2 keeps the defaults.
            if (aspectRatio > 2) {
                xcrem = unitScale * 7.1f;
                generalHeight = 53;
                generalTop = 1090;
            }

            baseSize = 20;

            baseOffset = 26;

            modeFlags=new int[]{4,0,0};

            bounds = new int[]{0, 0, 50, 70,24,1};

            // generalTop and generalHeight land in hitBox[4] and hitBox[6], widened from int to
            // float.
            hitBox=new float[]{0,1.470f,1,1.18f,generalTop,1279,generalHeight};

            rangeBox=new float[]{0,0,0,0,0,0,0};

            sizeTable=   new float[]{0,0,0,0};

            // xcrem fills metrics[0] and metrics[2], and metrics[6] is 20 * 20 = 400.
            metrics=   new float[]{xcrem,7.15f,xcrem,2.2f,50,70,baseSize * 20,95,26};

            fxParams =new float[]{baseSize * 8.5f, 105, 40};

            limits = new int[]{0, 0, 170, 180, 30, 255, 2};

            primaryAnchors = new float[]{1, 0, 2.0f, 2.2f, 0};
            secondaryAnchors = new float[]{1, 1.85f, 2.0f, 2.2f, 0};
            tertiaryAnchors = new float[]{1, 3.2f, 0, 2.4f, 2.1f};

            zeroOffsets = new float[]{0, 0, 0, 0, 0};

        }
    }

    // The layout bean copies these values through the names below.
    public String getServiceName() {
        return serviceName;
    }

    public float getCardWidth() {
        return baseSize;
    }

    public float getCardHeight() {
        return baseOffset;
    }

    public float getCardAspect() {
        return padding;
    }

    public float getRatio() {
        return unitScale;
    }

    /**
     * Returns the live array, not a copy: writing into it changes this layout's state, while a
     * later select assigns a new array and leaves references obtained earlier holding the old
     * values.
     */
    public float[] getCardFrame() {
        return primaryAnchors;
    }

    public float[] getCardShade() {
        return secondaryAnchors;
    }

    public float[] getCardCorner() {
        return tertiaryAnchors;
    }

    public float[] getCardEdge() {
        return zeroOffsets;
    }

    /**
     * Holds the four values set in the constructor, not the five-element default.
     */
    public float[] getBitmapInfo() {
        return screenScales;
    }

    public int[] getPlayerInfo() {
        return modeFlags;
    }

    public int[] getCardInfo() {
        // bounds has six ints in every branch, matching the default length.
        return bounds;
    }

    public int[] getOutArrHsv() {
        // limits has seven ints in every branch, matching the default length.
        return limits;
    }

    public float[] getDpArea() {
        return sizeTable;
    }

    public float[] getSpArea() {
        return hitBox;
    }

    public float[] getPopArea() {
        return rangeBox;
    }

    public float[] getOutArea() {
        // metrics has nine values in every branch; index 6 is always baseSize times the branch's
        // factor.
        return metrics;
    }

    public float[] getTwoOutArea() {
        return fxParams;
    }

}
