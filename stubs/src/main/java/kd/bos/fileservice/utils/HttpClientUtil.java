// Host platform stand-in: HTTP GET helper over Apache httpclient 4.5.
package kd.bos.fileservice.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {

    /** Sends the request with the headers and a timeout in milliseconds; returns the body as text. */
    public static String doGet(HttpGet httpGet, Map<String, String> headers, String timeout) throws IOException {
        int millis = Integer.parseInt(timeout);
        httpGet.setConfig(RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpGet.setHeader(header.getKey(), header.getValue());
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(httpGet)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
