/*
 * Sends HTTP POST requests and returns the response. post and httppost take the same steps: they
 * send the string body as JSON with one-minute timeouts and return the raw response bytes. doPost
 * builds an HTTPS-only connection through getConnection and applies the caller's content type and
 * timeouts. It returns the body decoded with the charset from the response Content-Type and turns
 * an error-stream body into an IOException.
 */
package com.velrolor.auth.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {
    private static final String DEFAULT_CHARSET = "utf-8";
    private static final String METHOD_POST = "POST";

    /**
     * HttpURLConnection.getInputStream throws an IOException for error statuses such as 404, so an
     * error status surfaces as an exception.
     */
    public static byte[] post(String url, String content) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        URL requestUrl = new URL(url);
        // https 连接使用系统默认的证书与主机名校验
        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(60 * 1000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("connection", "Keep-Alive");
        connection.connect();
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] data = content.getBytes();
        out.write(data);
        out.flush();
        out.close();

        InputStream in = connection.getInputStream();

        if (in != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Reads to end of stream in 1 KB chunks, so the whole response is held in memory.
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }

            in.close();
            return bos.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * post数据
     *
     * @param url     后台地址
     * @param content 数据内容
     * @return 数据
     * @throws IOException
     */
    public static byte[] httppost(String url, String content) throws IOException {
        // Same steps as post, without the security exception declarations.
        URL requestUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(60 * 1000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("connection", "Keep-Alive");
        connection.connect();
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());

        byte[] data = content.getBytes();
        out.write(data);
        out.flush();
        out.close();

        InputStream in = connection.getInputStream();

        if (in != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }

            in.close();
            return bos.toByteArray();
        } else {
            return null;
        }
    }


    /**
     * Only https URLs work here: getConnection casts to HttpsURLConnection, so an http URL fails
     * with ClassCastException.
     */
    public static String doPost(String uri, String contentType, byte[] data, int connTimeout, int readTimeout) throws Exception {

        HttpsURLConnection conn = null;
        OutputStream out = null;
        String result;
        try {
            URL url = new URL(uri);
            conn = getConnection(url, METHOD_POST, contentType);
            // These override the 60-second defaults set in getConnection.
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            try {
                out = conn.getOutputStream();
                out.write(data);
                result = getResponseAsString(conn);
            } catch (IOException e) {
                throw e;
            }
        } finally {
            // Runs on both success and failure, closing the body stream and releasing the
            // connection after the response has been read.
            if (out != null)
                out.close();
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }

    private static HttpsURLConnection getConnection(URL url, String method, String contentType) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setConnectTimeout(60 * 1000);
        conn.setReadTimeout(60 * 1000);
        conn.setRequestProperty("Accept", "text/xml,text/javascript,text/html");
        conn.setRequestProperty("Content-Type", contentType);
        return conn;
    }

    protected static String getResponseAsString(HttpURLConnection conn) throws IOException {
        String charset = getResponseCharset(conn.getContentType());
        // A non-null error stream means the server answered with an error status. Its body becomes
        // the exception message, or the code and reason, such as "500:Internal Server Error", when
        // it is null.
        InputStream es = conn.getErrorStream();
        if (es == null) {
            return getStreamAsString(conn.getInputStream(), charset);
        } else {
            String msg = getStreamAsString(es, charset);
            if (msg == null)
                throw new IOException(conn.getResponseCode() + ":" + conn.getResponseMessage());
            else
                throw new IOException(msg);
        }
    }

    private static String getStreamAsString(InputStream stream, String charset) throws IOException {
        try {
            // An unsupported charset name makes InputStreamReader throw
            // UnsupportedEncodingException, which is an IOException.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringWriter writer = new StringWriter();

            char[] chars = new char[256];
            int count;
            // Copies 256 chars at a time until read returns -1; the finally block closes the
            // underlying stream either way.
            while ((count = reader.read(chars)) > 0) {
                writer.write(chars, 0, count);
            }

            return writer.toString();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    private static String getResponseCharset(String ctype) {
        // "application/json; charset=GBK" splits into "application/json" and "charset=GBK", giving
        // GBK. Only the first parameter starting with lowercase "charset" is checked. With no such
        // parameter, or with "charset" lacking "=", utf-8 is kept.
        String charset = DEFAULT_CHARSET;

        if (ctype != null) {
            String[] params = ctype.split(";");
            for (String param : params) {
                param = param.trim();
                if (param.startsWith("charset")) {
                    String[] pair = param.split("=", 2);
                    if (pair.length == 2) {
                        if (pair[1] != null) {
                            charset = pair[1].trim();
                        }
                    }
                    break;
                }
            }
        }

        return charset;
    }
}
