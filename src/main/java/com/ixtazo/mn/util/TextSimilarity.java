/*
 * Scores how alike two strings are using Levenshtein edit distance, and rewrites card-like text.
 * similarity divides the distance by the longer length to give a score of at most 1. isSimilar and
 * isVerySimilar compare that score with fixed thresholds. toCards uses the two regex checks to
 * drop a digit that sits between an E and a letter.
 */
package com.ixtazo.mn.util;

import java.lang.reflect.Array;

public class TextSimilarity
{
    private static int minOfThree(int i, int j, int k)
    {
        int min = i < j ? i : j;
        return min < k ? min : k;
    }

    public static boolean isLetters(String str)
    {
        // matches must cover the whole string, so the anchor adds nothing, and an empty string
        // also passes.
        String regex = "^[a-zA-Z]*";
        return str.matches(regex);
    }

    public static boolean isSimilar(String first, String second)
    {
        float f;
        // Containment in either direction short-circuits to 1, so "ab" against "xaby" counts as
        // similar even though its score is only 0.5.
        if(!first.contains(second) && !second.contains(first)){
            f = TextSimilarity.similarity(first, second);
        }else{
            //包含关系时，字符串相似度为1
            f = 1;
        }
        return f >= 0.78;
    }

    public static boolean isNonZeroDigits(String str)
    {
        String regex = "^[1-9]*";
        return str.matches(regex);
    }

    public static boolean isVerySimilar(String first, String second)
    {
        float f = TextSimilarity.similarity(first, second);
        System.out.println("二者匹配度："+f);
        return f >= 0.83;
    }

    public static float similarity(String first, String second)
    {
        int i = first.length();
        int j = second.length();
        // Example: "kitten" vs "sitting" has distance 3 and a longer length of 7, giving 1 - 3/7 ≈
        // 0.571. Two empty strings give 0/0.0F, which is NaN and fails the threshold in
        // isVerySimilar.
        return 1.0F - editDistance(first, second) / (1.0F * Math.max(i, j));
    }

    public static String toCards(String input)
    {
        String str = input;
        try
        {
            str = str.replace("E","H");
            // 1 and 2 become letters here, so the non-zero-digit test fires only for 3–9, and a
            // following 1 or 2 counts as a letter. For example, "E32" becomes "H3G", the 3 is
            // dropped, and the result is "E2".
            str = str.replace("1","F");
            str = str.replace("2","G");
            for(int i=0;i<str.length();i++)
            {
        	if(str.charAt(i)=='H'){
        	    // H 后是非零数字、再后是字母时，删去该数字
        	    String digit=str.substring(i+1, i+2);
        	    String letter=str.substring(i+2, i+3);
        	    if(TextSimilarity.isNonZeroDigits(digit)&&TextSimilarity.isLetters(letter)){
        		StringBuffer strBuf=new StringBuffer(str);
        		// Collapsing two characters into one shortens str, so the next pass looks at what
        		// was the letter. An H in the last two places makes substring throw, and the catch
        		// then returns the input.
        		strBuf.replace(i+0, i+2, "H");
        		str=strBuf.toString();
        	    }
        	}
            }
            str = str.replace("H","E");
            str = str.replace("F","1");
            str = str.replace("G","2");
            if (!str.equals(input))
                System.out.println("不一致：原始"+input+"，处理后="+str);
        }
        catch (Exception e)
        {
            // 出错时返回原始字符串
            str = input;
            System.out.println("StringtoCards_ERR="+e+"；ret="+input);
        }
        return str;
    }

    private static int editDistance(String source, String target)
    {
        int i = source.length();
        int j = target.length();
        /*每个单词的长度与0的编辑距离最长*/
        if (i == 0)
            return j;
        if (j == 0)
            return i;
        int[] dimensions = { i + 1, j + 1 };
        // Builds an (i+1)×(j+1) table where cell [k][m] holds the distance between the first k
        // chars of source and the first m chars of target.
        int[][] distances = (int[][])Array.newInstance(Integer.TYPE, dimensions);
        /*
         *  0  1  2  3  4
         * —————————————
         * 0| 0  1  2  3 4
         * 1| ......
         * 2| ......
         * 3| ......
         */
        for (int k = 0; k <= i; k++)
            distances[k][0] = k;
        for (int k = 0; k <= j; k++)
            distances[0][k] = k;
        for (int k = 1; k <= i; k++)
        {
            char c = source.charAt(k - 1);
            for (int m = 1; m <= j; m++)
            {
                int n = target.charAt(m - 1) == c ? 0 : 1;
                int deleteCost = distances[(k - 1)][m] + 1;
                int insertCost = distances[k][(m - 1)] + 1;
                int replaceCost = distances[(k - 1)][(m - 1)] + n;
                distances[k][m] = minOfThree(deleteCost, insertCost, replaceCost);
            }
        }
        return distances[i][j];
    }
}
