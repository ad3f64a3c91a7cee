package com.example.luofeimm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class StreamTools {
    public static String readFromStream(InputStream is) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while((len = is.read(buffer))!=-1){
            baos.write(buffer,0,len);
        }
        // Closes the caller's stream, so it cannot be read again after this call.
        is.close();
        // Decodes the bytes with the platform default charset.
        String result = baos.toString();
        baos.close();
        return result;
    }
    /**
     * 取得Double类型小数点后几位
     */
    public static double formatDouble(double d, int count) {
        // Truncates rather than rounds: 3.14159 with count 2 keeps ".14" and returns 3.14. The
        // binary error of a product goes first, so 0.7 * 3 (2.0999999999999996) gives 2.1. The
        // digits are written out in full, so 12345678.9 is not cut as "1.23456789E7".
        String str = BigDecimal.valueOf(d).setScale(9, RoundingMode.HALF_UP).toPlainString();
        if (str.indexOf(".") != -1) {
            // The substring includes the dot and nine digits, so count 2 cuts ".500000000" to
            // ".50".
            if (str.substring(str.indexOf(".")).length() > count) {
                str = str.substring(0, str.indexOf(".") + count + 1);
                d = Double.parseDouble(str);
            }
        }
        return d;
    }
}
