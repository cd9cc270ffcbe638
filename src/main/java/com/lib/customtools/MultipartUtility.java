/*
 * Builds a multipart/form-data POST by streaming straight into the connection. The constructor
 * opens the connection and its output stream. addFormField and addFilePart then append parts in
 * call order, and finish writes the closing boundary and reads the answer. Calls must follow that
 * order. Nothing can be added after finish, because the stream is closed by then.
 */
package com.lib.customtools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POST of a multipart/form-data request: form fields and files. finish() returns the server answer.
 */
public class MultipartUtility {

    /**
     * Multipart framing requires CRLF line ends, not plain '\n'.
     */
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;

    public MultipartUtility(String requestURL) throws IOException {
        // The boundary is "===" + current milliseconds + "===". Each part starts with "--" plus
        // this boundary.
        boundary = "===" + System.currentTimeMillis() + "===";
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream makes the connection. The same stream is shared by all later
        // parts and closed in finish.
        outputStream = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // Each field is a boundary line, two header lines, a blank line, then the value followed
        // by CRLF.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=UTF-8" + LINE_FEED
                + LINE_FEED + value + LINE_FEED);
    }

    /**
     * The header names the file. The raw bytes are then copied in 4 KB blocks, and a closing CRLF
     * ends the part before the next boundary.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);
        InputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // The file is closed even if writing to the connection fails.
            inputStream.close();
        }
        write(LINE_FEED);
    }

    /**
     * Ends the request and reads the answer.
     * @return the answer of the server
     * @throws IOException if the server answers with an HTTP error
     */
    public byte[] finish() throws IOException {
        // A boundary with a trailing "--" marks the end of the whole body.
        write("--" + boundary + "--" + LINE_FEED);
        // The request body must be complete before the answer can be read.
        outputStream.close();
        try {
            // The whole answer is held in memory before it is returned.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                answer.write(buffer, 0, bytesRead);
            }
            in.close();
            return answer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Headers, names and values are sent as UTF-8 bytes.
     */
    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
