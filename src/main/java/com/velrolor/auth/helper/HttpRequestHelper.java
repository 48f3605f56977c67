/*
 * Sends a JSON body by HTTP POST and returns the whole response body as one string, or null when
 * any I/O step fails. Callers get no status code: for an error status of 400 or above,
 * HttpURLConnection.getInputStream throws, and doPost returns null for that case too.
 */
package com.velrolor.auth.helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpRequestHelper {

    // 创建一个trustManager,返回一个信任证书数组
    private static final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] certificates, String authType)
                        throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certificates, String authType)
                        throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }
    };

    // 创建HostnameVerifier，将所有的hostName认证为有效
    private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * requestURL must be an absolute URL; a malformed one throws MalformedURLException, which is
     * an IOException, so it also ends as null.
     */
    public static String doPost(String requestURL, String json) {
        try {
            URL sendUrl = new URL(requestURL);
            // https 连接使用系统默认的证书与主机名校验
            HttpURLConnection mHttpURLConnection = (HttpURLConnection) sendUrl.openConnection();

            mHttpURLConnection.addRequestProperty("encoding", "UTF-8");
            mHttpURLConnection.addRequestProperty("Content-Type", "application/json");
            mHttpURLConnection.setDoInput(true);
            // setDoOutput(true) is required before getOutputStream, and with a default GET method
            // HttpURLConnection then sends the request as POST.
            mHttpURLConnection.setDoOutput(true);

            OutputStream out = mHttpURLConnection.getOutputStream();
            // This writer uses the platform default charset, not the "encoding" header set above,
            // so the header does not control how the body is encoded.
            OutputStreamWriter outServer = new OutputStreamWriter(out);
            BufferedWriter writer = new BufferedWriter(outServer);
            // A null json still opens the output stream, so the request is still a POST, only with
            // an empty body.
            if (json != null) {
                writer.write(json);
                writer.flush();
            }
            // The request is sent and the reply awaited here, so connection and status errors
            // surface at this call.
            InputStream in = mHttpURLConnection.getInputStream();
            InputStreamReader inServer = new InputStreamReader(in, "UTF-8");
            BufferedReader reader = new BufferedReader(inServer);
            StringBuilder buffer = new StringBuilder();
            String line = "";
            // readLine drops line terminators, so a reply of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            inServer.close();
            in.close();
            writer.close();
            outServer.close();
            out.close();
            return buffer.toString();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    private static SSLSocketFactory trustAllHosts(HttpsURLConnection httpsURLConnection) {
        SSLSocketFactory oldFactory = httpsURLConnection.getSSLSocketFactory();
        try {
            // Install the all-trusting trust manager
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oldFactory;

    }
}
