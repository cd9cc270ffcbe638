package com.lib.customtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpToolsTest {

    private HttpServer server;
    private String url;
    private String received;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and url is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // received holds only the latest request, so every assertion on it must follow the
            // call it checks.
            received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestURI().getPath().equals("/fail") ? "" : "1000 platform").getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void formPostAndGetReturnTheAnswer() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("login", "user");
        // The value contains a space and an ampersand to test form encoding: "a b&c" must arrive
        // as a+b%26c. LinkedHashMap keeps login ahead of passmd in the body.
        params.put("passmd", "a b&c");
        assertEquals("1000 platform", HttpTools.get_https_post_response(RuntimeEnvironment.getApplication(), url + "/rttcheckuser.php", params));
        assertTrue(received.startsWith("POST application/x-www-form-urlencoded"));
        assertTrue(received.endsWith("\nlogin=user&passmd=a+b%26c"));

        assertEquals("1000 platform", HttpTools.HttpsGetRequest(url + "/ver.php?app=lgta"));
        assertTrue(received.startsWith("GET"));
    }

    @Test
    public void serverErrorGivesEmptyAnswer() {
        // A 500 status with an empty body must come back as an empty string rather than as an
        // exception.
        assertEquals("", HttpTools.get_https_post_response(RuntimeEnvironment.getApplication(), url + "/fail", new LinkedHashMap<>()));
    }

    @Test
    public void multipartUploadSendsFieldsAndFile() throws Exception {
        File zip = File.createTempFile("track", ".zip");
        Files.write(zip.toPath(), "zip-bytes".getBytes());
        MultipartUtility mu = new MultipartUtility(url + "/upkmlwpt_api.php");
        mu.addFormField("username", "user");
        mu.addFilePart("filename", zip);
        assertEquals("1000 platform", new String(mu.finish()));
        // The boundary differs from request to request, so only the start of the header is
        // compared.
        assertTrue(received.startsWith("POST multipart/form-data; boundary="));
        assertTrue(received.contains("name=\"username\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nuser\r\n"));
        assertTrue(received.contains("name=\"filename\"; filename=\"" + zip.getName() + "\""));
        // The file's bytes must sit between the blank line that ends the part headers and the CRLF
        // before the next boundary.
        assertTrue(received.contains("\r\n\r\nzip-bytes\r\n"));
    }
}
