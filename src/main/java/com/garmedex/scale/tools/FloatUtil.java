package com.garmedex.scale.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FloatUtil
{

    /**   
     * function: get the float value cut to n points
     * if the value is not enough; patch '0' after it
     *   
     * @param value need processed number
     * @param count point number
     * @return float 
    */   
    public static float getN_PointFloat(float value, int count)
    {
        // Truncates through the decimal text and does not round: 1.2345f with count 2 gives 1.23.
        // Padding with zeros, as for 1.5f with count 3, leaves the value at 1.5.
        float res = value;
        String strTmp = value + "";
        if (strTmp.contains("E"))
        {
            strTmp = new BigDecimal(strTmp).toPlainString();
        }
        if (strTmp.contains("."))
        {
            int ip = strTmp.indexOf(".");
            if (ip + count + 1 < strTmp.length())
            {
                res = Float.parseFloat(strTmp.substring(0, ip + count + 1));
            }
            else if (ip + count + 1 > strTmp.length())
            {
                int need_0 = ip + count + 1 - strTmp.length();
                for (int i = 0; i < need_0; i++)
                {
                    strTmp += "0";
                }
                res = Float.parseFloat(strTmp);
            }
        }
        return res;
    }

    /**   
     * function: get the string type floatpoint of n point
     * if the value is not enough; patch '0' after it
     *   
     * @param n need processed number
     * @param count point number
     * @return string
    */  
    public static String getN_PointString(float n, int count)
    {
        String res = "";
        
        // Same truncation as text: 1.2345f with count 2 gives "1.23", and 1.5f with count 3 gives
        // "1.500". Text in exponent form, such as "1.0E-5", is first written out in full. Only
        // "NaN", "Infinity" and values of 1E7 or more then lack a '.', and they are returned
        // unchanged.
        String strTmp = n + "";
        if (strTmp.contains("E"))
        {
            strTmp = new BigDecimal(strTmp).toPlainString();
        }
        if (strTmp.contains("."))
        {
            int ip = strTmp.indexOf(".");
            if (ip + count + 1 < strTmp.length())
            {
                res = strTmp.substring(0, ip + count + 1);
            }
            else if (ip + count + 1 > strTmp.length())
            {
                int need_0 = ip + count + 1 - strTmp.length();
                for (int i = 0; i < need_0; i++)
                {
                    strTmp += "0";
                }
                res = strTmp;
            }
            else
            {
                res = strTmp;
            }
        }
        else
        {
            res = strTmp ;
        }
        return res;
    }

    /**
     *   功能:取两位小数
     *   说明:得到float类型两位小数的string表示
     */
    public static String get2PointFloatStr(float value)
    {
        // Rounds using DecimalFormat's default half-even mode and keeps at least one integer
        // digit, so 0.5f gives "0.50". The separator is always '.', whatever the default locale.
        DecimalFormat df = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(value);
    }

    /**
     *   功能:取一位小数
     *   说明:得到float类型一位小数的String表示
     */
    public static String get1PointFloatStr(float value)
    {
        DecimalFormat df = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(value);
    }

    public static float get1PointFloatNumber(float value){
        // Parsing back expects '.' as the decimal separator in the formatted text.
        return Float.parseFloat(FloatUtil.get1PointFloatStr(value));
    }
    
    public static float get2PointFloatNumber(float value){
        return Float.parseFloat(FloatUtil.get2PointFloatStr(value));
    }
}
