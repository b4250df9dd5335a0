package com.ixtazo.mn.yhp.aclay.helper;

import android.util.Log;

import com.ixtazo.mn.util.log.Logger;

/**
 * 规则校验工具类
 */
public class RuleValidator {

    /**
     * 计算两个牌码之间的数值距离
     */
    public static int codeDistance(String a, String b) {
        try {
            return Math.abs(
                    Integer.parseInt(toNumericCode(a)) - Integer.parseInt(toNumericCode(b))
            );
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 首字为B、9或C且与第二字不同时，首字替换为E
     */
    public static String replaceLeadingB(String code) {
        if (code.length() >= 2) {
            String first = code.substring(0, 1);
            String second = code.substring(1, 2);
            if (first.contains("B") || first.contains("9") || first.contains("C")) {
                if (!first.equals(second)) {
                    code = new StringBuilder(code).replace(0, 1, "E").toString();
                }
            }
        }
        return code;
    }

    /**
     * E的个数为1或超过2时去除E
     */
    public static String validateRepeatedE(String code) {
        int countE = code.length() - code.replaceAll("E", "").length();
        if ((countE > 0 && countE < 2) || countE > 2) {
            code = code.replaceAll("E", "");
        }

        boolean valid = true;
        if (code.length() >= 2) {
            String first = code.substring(0, 1);
            String second = code.substring(1, 2);

            if (code.length() == 2) {
                valid = first.equals(second);
            } else if (code.length() == 3) {
                String third = code.substring(2, 3);
                // 有相同的：按首字补成三张
                if (first.equals(second) || first.equals(third) || second.equals(third)) {
                    code = first.concat(first).concat(first);
                    valid = true;
                }
                // 三个不同时须为顺子
                else if (!first.equals(second) && !first.equals(third) && !second.equals(third)) {
                    valid = !first.equals(second)
                            && !first.equals(third)
                            && !second.equals(third)
                            && codeDistance(first, second) == 1
                            && codeDistance(second, third) == 1;
                }
            } else {
                valid = true;
            }
        }

        if (!valid) {
            Log.e("干瞪眼规则校验未通过", code + "");
            code = "";
        }
        return code;
    }

    /**
     * 两张须相同，三张须有相同或为顺子
     */
    public static String validateTripleRule(String code) {
        boolean valid = true;
        if (code.length() >= 2) {
            String first = code.substring(0, 1);
            String second = code.substring(1, 2);

            if (code.length() == 2) {
                valid = first.equals(second);
            } else if (code.length() == 3) {
                String third = code.substring(2, 3);
                // 有相同的：按首字补成三张
                if (first.equals(second) || first.equals(third) || second.equals(third)) {
                    code = first.concat(first).concat(first);
                    valid = true;
                }
                // 三个不同时须为顺子
                else if (!first.equals(second) && !first.equals(third) && !second.equals(third)) {
                    valid = !first.equals(second)
                            && !first.equals(third)
                            && !second.equals(third)
                            && codeDistance(first, second) == 1
                            && codeDistance(second, third) == 1;
                }
            } else {
                valid = true; // 超过3个视为合法
            }
        }
        if (!valid) {
            Log.e("干瞪眼规则校验未通过", code + "");
            code = "";
        }
        return code;
    }

    /**
     * 不含E且为两张时：两张必须相同
     */
    public static String validateFirstRule(String code) {
        boolean valid = true;
        if (code.length() >= 2 && !code.contains("E")) {
            String first = code.substring(0, 1);
            String second = code.substring(1, 2);

            if (code.length() == 2) {
                valid = first.equals(second);
            } else {
                valid = true;
            }
        }
        if (!valid) {
            Logger.logError("", "规则校验未通过7" + code);
            Log.e("通用规则校验未通过7", code + "");
            code = "";
        }
        return code;
    }

    /**
     * 不含E且为两张时：含2或两张相同才通过
     */
    public static String validateSecondRule(String code) {
        boolean valid = true;
        if (code.length() >= 2 && !code.contains("E")) {
            String first = code.substring(0, 1);
            String second = code.substring(1, 2);

            if (code.length() == 2) {
                valid = !code.contains("2") ? first.equals(second) : true;
            } else {
                valid = true;
            }
        }
        if (!valid) {
            Logger.logError("", "规则校验未通过1" + code);
            Log.e("通用规则校验未通过1", code + "");
            code = "";
        }
        return code;
    }

    /**
     * 不含E且为两张时：两张相同或相邻才通过
     */
    public static String validateThirdRule(String code) {
        try {
            String originCode = code.replaceAll("$", "");
            boolean valid = true;
            if (!originCode.contains("E") && originCode.length() == 2) {
                String first = originCode.substring(0, 1);
                String second = originCode.substring(1, 2);
                valid = (first.equals(second) || codeDistance(first, second) == 1)
                        && codeDistance(first, second) != 2;
            } else {
                valid = true;
            }
            if (!valid) {
                Logger.logError("", "规则校验未通过2" + originCode);
                Log.e("通用规则校验未通过2", originCode + "");
                originCode = "";
            }
            return originCode;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("", "规则校验未通过spe-2" + e);
            return code;
        }
    }

    /**
     * 将牌面字符码转换为数值字符串
     * 例如：E → 15，C → 12
     */
    public static String toNumericCode(String code) {
        boolean containsE = code.contains("E") || code.contains("2") || code.contains("1") || code.contains("D") || code.contains("C");
        boolean containsB = code.contains("B") || code.contains("A") || code.contains("9") || code.contains("8") || code.contains("7");
        boolean containsF = code.contains("6") || code.contains("5") || code.contains("4") || code.contains("3");

        if (!containsE && !containsB && !containsF) {
            return "0";
        }
        return code.replace("1", "14")
                .replace("E", "15")
                .replace("D", "13")
                .replace("C", "12")
                .replace("B", "11")
                .replace("A", "10");
    }

}
