package com.dalvinor.shogiget;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class HttpPostTask {
    public static String[] sendGet(String url,String no,String urlId,int buttonNum) {
        BufferedReader in = null;
        // Slot 0 holds the body, slot 1 echoes urlId and slot 2 buttonNum as text. The array is
        // returned even on failure, so the caller can still tell which request it was; the body
        // then stays "".
        String[] result = {"",urlId,String.valueOf(buttonNum)};
        try {
            URL u = new URL(url);
            URLConnection con = u.openConnection();

            con.setRequestProperty("accept", "*/*");
            con.setRequestProperty("connection", "Keep-Alive");
            con.setRequestProperty("user-agent",
                    "Mozilla/5.0 (compatible; MSIE 6.0; WIndows NT 5.1; SV1)");

            con.connect();

            // すべてのヘッダーフィールドを取得
            Map<String, List<String>> headers = con.getHeaderFields();
            // すべてのヘッダーフィールドを出力
            for (String k : headers.keySet()) {
                System.out.println(k + " : " + headers.get(k));
            }

            // 応答を取得
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));

            String line;
            while ((line = in.readLine()) != null) {
                // Each line is prefixed with "\n", so a non-empty body always starts with a
                // newline. For example, lines "a" and "b" give "\na\nb".
                result[0] += "\n" + line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
