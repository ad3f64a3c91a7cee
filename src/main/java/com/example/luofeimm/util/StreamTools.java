package com.example.luofeimm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
        // binary error of a product goes first, so 0.7 * 3 (2.0999999999999996) gives 2.1.
        d = Math.round(d * 1e9) / 1e9;
        String str = d + "";
        if (str.indexOf(".") != -1) {
            // The substring includes the dot, so ".5" has length 2 and is left as is when count is
            // 2.
            if (str.substring(str.indexOf(".")).length() > count) {
                str = str.substring(0, str.indexOf(".") + count + 1);
                d = Double.parseDouble(str);
            }
        }
        return d;
    }
}
