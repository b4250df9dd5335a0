/*
 * Rewrites a recognised card string according to which service produced it, fixing recurring
 * misreadings with fixed substring replacements, regex filtering, length checks and position
 * thresholds. normalizeCode picks at most one per-service branch by substring match on
 * serviceName, then always applies isUnderLimit, which turns any result longer than one character
 * into "E" when BottomPos lies below a per-service threshold scaled by MyApp.scale. The sp
 * argument is only tested for containing "sp", and it switches between two rule sets in several
 * branches. removeDigits and fixLeadingB are helpers used by one branch each and hold no state.
 */
package com.ixtazo.mn.ocr3;

import android.util.Log;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.util.log.Logger;

/**
 * 识别结果校正工具。
 * <p>
 * 将识别引擎输出的原始文本经过规则化修正，使其更接近预期的牌面表示。
 * 每条规则对应特定场景下的OCR误识别模式，包括 F→E、ACA→AAA、A5→AA 等。
 * </p>
 */
public class CodeFilter {

    // 1. F → E、ACA → AAA等硬性修正
    public static String normalizeCode(String code, String serviceName, int BottomPos, String sp) {
            String res = code;
            // Branches are tested in order with contains, so only the first matching service name
            // applies its rules; a name that fits no branch goes straight to the isUnderLimit
            // check below.
            if ((serviceName.contains("Child_Xymj_HskuaiService") || serviceName.contains("Child_Wl_HongshiSpeService"))) {
                // Drops the digits 3 to 7 wherever they occur, e.g. "A3B8" becomes "AB8".
                res = removeDigits(res);
            } else if (serviceName.contains(
                    "Child_Dtmj")
                    || serviceName.contains("Child_Dymj")) {
                res = res.replace("383", "333");
                res = res.replace("BE", "EE");
                // Longer patterns are replaced before shorter ones: running "BD" first would turn
                // "BDDD" into "BADD", which no longer matches the longer rules, so only one D
                // would be corrected.
                if (sp.contains("sp")) {
                    res = res.replace("BDDDD", "BAAAA");
                    res = res.replace("BDDD", "BAAA");
                    res = res.replace("BDD", "BAA");
                    res = res.replace("BD", "BA");
                    res = res.replace("CDDDD", "CAAAA");
                    res = res.replace("CDDD", "CAAA");
                    res = res.replace("CDD", "CAA");
                    res = res.replace("CD", "CA");
                }
            } else if (serviceName.contains("Child_Hggame")) {
                // "FE" is collapsed before the single F rule so that it gives "E" rather than
                // "EE".
                res = res.replace("FE", "E");
                res = res.replace("F", "E");
                if (sp.contains("sp")) {
                    res = res.replace("2352", "EE2");
                    res = res.replace("2M", "E");
                    // Both first-character tests use d1 and d2 as read before either rewrite, so
                    // "82..." is first turned into "E2..." and then its first two characters into
                    // "E", leaving "E...".
                    if (res.length() > 20) {
                        String d2="";
                        String d1= res.substring(0, 1);
                        d2= res.substring(1, 2);
                        if(d2.equals("2") && !d1.equals("E") && !d1.equals("2")){
                            if (res.length() > 0) {
                                StringBuilder sb = new StringBuilder(res);
                                sb.replace(0, 1, "E");
                                res = sb.toString();
                            }

                        }
                        // Here two leading characters are replaced by one "E", so the string gets
                        // one character shorter.
                        if((d1.equals("2") && d2.equals("8"))||(d1.equals("4") && d2.equals("5")) || (d1.equals("8") && d2.equals("2")) && res.length() > 20){
                            StringBuilder sb = new StringBuilder(res);
                            sb.replace(0, 2, "E");
                            res = sb.toString();
                        }
                    }
                } else {
                    // A position exactly equal to 65 scaled units matches neither branch and keeps
                    // the text unchanged.
                    if (BottomPos < MyApp.scale * 65.0) {
                        if (res.length() > 1) {
                            res = "E";
                        }
                        // Also turns a single "F" into "E", which the length test above lets
                        // through.
                        if (res.contains("EE") || res.contains("F")) {
                            res = "E";
                        }
                    } else if (BottomPos > MyApp.scale * 65.0) {
                        // Between 65 and 95 scaled units, three or more characters containing F or
                        // E, or any five or more characters, are taken as a pair: "EE".
                        if (BottomPos < MyApp.scale * 95.0 && (res.length() > 2 && (res.contains("F") || res.contains("E")) || (res.length() > 4))) {
                            res = "EE";
                        }
                    }
                }
            } else if (serviceName.contains("Child_WxBfDdzHyDdzsirenService")) {
                if (sp.contains("sp")) {
                    res = res.replace("A5", "AA");
                    res = res.replace("ACA", "AAA");
                    res = res.replace("BDAC", "BAAA");
                    res = res.replace("ACC", "AAA");
                    res = res.replace("AC9", "AA9");
                    res = res.replace("ADD", "AAA");
                    res = res.replace("AD", "AA");
                }

            } else if (serviceName.contains("Child_Xl")) {
                //只有大于2个才算无效
                int i = res.replace("$", "").length();
                // The difference in length is the number of "$" characters; e.g. "A$B$C$" has
                // three and becomes empty, while two are still accepted.
                if (res.length() - i > 2) {
                    res = "";
                }
            } else if (serviceName.contains("Child_NbmjgNbFhb")) {
                if (res.contains("$") && !sp.contains("sp")) {
                    // BottomPos / 24 is integer division before scaling; e.g. BottomPos 100 and
                    // scale 1.0 give 4 * 1.0 - 1 = 3, so a six-character string keeps its last
                    // three characters behind an "E".
                    int num1 = res.length() - (int) (BottomPos / 24 * MyApp.scale - 1.0);
                    if (num1 > 0 && num1 <= res.length()) {
                        String str1 = "E" + res.substring(num1, res.length());
                        Log.e(sp, " —DTR— str=" + str1 + ",res=" + res);
                        Logger.writeLog(sp + " —DTR— str=" + str1 + ",res=" + res);
                        res = str1;
                    }
                }
            } else if (serviceName.contains("Child_BfGdService")) {
                // The three-character patterns run first so that their G is consumed before the
                // general G to A rule.
                res = res.replace("ACG", "AA");
                res = res.replace("B3G", "BA");
                res = res.replace("G", "A");
            } else if (serviceName.contains("Child_BfDdzsrService")) {
                res = res.replace("ACG", "AA");
                res = res.replace("G 6", "AA");
                res = res.replace("G6", "AA");
                res = res.replace("G", "A");
            } else if (serviceName.contains("Child_BbmjPdkErService")) {
                // replaceAll takes a regular expression; "E" has no special meaning there, so
                // every E is removed.
                res = res.replaceAll("E", "");
            } else if (serviceName.contains("Child_Zjyx_Wz")) {
                if (!sp.contains("sp")) {
                    res = fixLeadingB(res);
                }
            } else if (serviceName.contains("Child_Wx_BfGdService")) {
                if (sp.contains("sp")) {
                    res = res.replace("CDDDDD", "CAAAAA");
                    res = res.replace("CDDDD", "CAAAA");
                    res = res.replace("CDDD", "CAAA");
                    res = res.replace("CDD", "CAA");
                    res = res.replace("CD", "CA");
                    res = res.replace("BDDDDD", "BAAAAA");
                    res = res.replace("BDDDD", "BAAAA");
                    res = res.replace("BDDD", "BAAA");
                    res = res.replace("BDD", "BAA");
                    res = res.replace("BD", "BA");
                    res = res.replace("ADDD", "AAAA");
                    res = res.replace("ADD", "AAA");
                    res = res.replace("AD", "AA");
                } else {
                    res = res.replace("7G", "A");
                }
            } else if (serviceName.contains("Child_Lyfjqp_GutianService")) {
                if (!sp.contains("sp")) {
                    res = res.replace("G", "A");
                    // After G becomes A, every character outside the listed letters and the digits
                    // 1 to 9 is removed.
                    res = res.replaceAll("[^ABCDEJKQFRTYP1-9]+", "");

                    if (res.length() > 1) {
                        String preG = res.substring(0, 1);
                        String nextG = res.substring(1, 2);

                        // Differing first two characters empty the result, so the tail check below
                        // then sees length 0 and is skipped.
                        if (!preG.equals(nextG)) {
                            res = "";
                        }

                        if (res.length() > 2) {
                            String one = res.substring(res.length() - 2, res.length() - 1);
                            String two = res.substring(res.length() - 1, res.length());
                            // Differing last two characters: at 20 or more characters the last one
                            // is doubled, e.g. "...AB" ends "...ABB"; shorter strings, e.g. "AAB",
                            // become empty.
                            if (!one.equals(two)) {

                                if (res.length() >= 20) {
                                    res = res + two;
                                } else {
                                    res = "";
                                }
                            }
                        }
                    }
                }
            } else if (serviceName.contains("Child_Xxcnmj_PdkService")) {
                res = res.replace("G", "A");
            } else if (serviceName.contains("Child_qsmj_gdService")) {
                res = res.replace("BG", "A");
                res = res.replace("G", "A");
                res = res.replace("F", "E");
                // These whole-string matches are tested only after the replacements above have
                // run.
                if (res.equals("32") || res.equals("38") || res.equals("83")) {
                    res = "E";
                }
            } else if (serviceName.contains("Child_pphyzp_PdkService")) {
                res = res.replace("ACA", "AAA");
            } else if (serviceName.contains("Child_xinyao_CbdgService")) {
                res = res.replace("F", "E");
            } else if (serviceName.contains("Child_Cnmj_PyErService")
                    || serviceName.contains("Child_hlbymj_GdyService")
                    || serviceName.contains("Child_hlmjyq_DdzService")) {
                res = res.replace("G", "A");
            } else if (serviceName.contains("Child_Bbmj_SkService")) {
                res = res.replace("G", "A");
                res = res.replace("F", "E");
            } else if (serviceName.contains("Child_Hzmj_PdkService")) {
                // Each replacement runs over the output of the previous one, so their order
                // decides the result.
                res = res.replace("1DC7A", "1DCBA");
                res = res.replace("DCBAC", "DCBA9");
                res = res.replace("6542", "6543");
                res = res.replace("6549", "6543");
                res = res.replace("DC7A9", "DCBA9");
                res = res.replace("DC7A9", "DCBA9");
                res = res.replace("AC876", "A9876");
                res = res.replace("7AC8", "BA98");
                res = res.replace("CAC", "CBA9");
            } else if (serviceName.contains("Child_ZzGnqWx_DspService")) {
                if (!sp.contains("sp")) {
                    // For three characters, two 8s and a 6 give three 8s, e.g. "886" becomes
                    // "888"; the three rules after this block apply at any length.
                    if (res.length() == 3) {
                        if (res.contains("88") && res.contains("6")) {
                            res = res.replace("6", "8");
                        }
                    } else if (res.length() == 2) {
                        res = res.replace("AC", "AA");
                    }
                    res = res.replace("CAC", "AA");
                    res = res.replace("ACBB", "AABB");
                    res = res.replace("ACA", "AAA");
                }
            } else if (serviceName.contains("Child_Hhddz_DdzService") || serviceName.contains("Child_GgDdaWx_DdaService")) {
                if (serviceName.contains("Child_Hhddz_DdzService")) {
                    res = res.replace("G", "A");
                    res = res.replace("F", "E");
                }
                if (serviceName.contains("Child_GgDdaWx_DdaService")) {
                    if (!sp.contains("sp")) {
                        if (res.equals("83") || res.equals("38")) {
                            res = "E";
                        }
                    }
                }

            }
            // Applied after every branch, so it can override any per-service result.
            if (isUnderLimit(serviceName, BottomPos)) {
                if (res.length() > 1) {
                    res = "E";
                }
            }
            return res;
    }

    /**
     * 判断底部位置是否低于该服务对应的阈值
     * @param serviceName 服务名称
     * @param BottomPos 底部位置
     * @return 低于阈值时为 true
     */
    public static boolean isUnderLimit(final String serviceName, final int BottomPos) {
        Boolean res = false;
        // 30 is the default threshold; a name matching none of the listed services keeps it.
        int num = 30;
        if (serviceName.contains("Child_Hggame")) {
            num = 65;
        } else if (serviceName.contains("Child_WxBfDdzHyDdz")) {
            num = 48;
        } else if (serviceName.contains("Child_qsmj_gdService")) {
            num = 50;
        } else if (serviceName.contains("Child_Dtmj")
                || serviceName.contains("Child_Dymj")) {
            num = 60;
        }
        // The scaled threshold is truncated to an int before comparing, e.g. Child_Hggame with
        // scale 1.5 gives 97, so BottomPos 96 is under the limit and 97 is not.
        if (BottomPos < (int) (num * MyApp.scale)) {
            res = true;
        }
        return res;
    }

    /**
     * Only 3, 4, 5, 6 and 7 are removed; 1, 2, 8 and 9 are kept.
     */
    public static String removeDigits(String text) {
        return text.replace("3", "").replace("4", "").replace("5", "").replace("6", "").replace("7", "");
    }

    /**
     * 修复连续牌型中首字母B识别错误。
     */
    public static String fixLeadingB(String text) {
        try {
            // Applies only to strings over eight characters whose first character is B and second
            // is not, e.g. "BAAAAAAAA" becomes "EAAAAAAAA"; "BB..." is left alone.
            if (text.length() > 8) {
                String d1 = text.substring(0, 1);
                String d2 = text.substring(1, 2);
                if (d1.equals("B") && !d1.equals(d2)) {
                    StringBuilder sb = new StringBuilder(text);
                    sb.replace(0, 1, "E");
                    text = sb.toString();
                }
            }
        } catch (Exception ex) {
            // Any exception is printed and the text is returned as it stood, since it is only
            // reassigned after the rewrite completes.
            ex.printStackTrace();
        }
        return text;
    }
}
