/*
 * Sends an event log and a source text to a visualization server as a hand-built HTTP/1.1
 * multipart POST over a raw socket, and returns the server's whole reply as text. The body is
 * built first so that its UTF-8 byte length can go into the Content-Length header, which is
 * written before it.
 */
package edu.belsara.hj.viz;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;

/**
 * Performs a multipart POST request to the visualization server.
 */
public class Request {

    /**
     * Returns the raw response, status line and headers included, with its lines joined by newline
     * characters.
     */
    public static String post(URL url, String eventLog, String source) throws IOException {

        StringBuilder response = new StringBuilder();
        // The URL must carry an explicit port, because getPort returns -1 when none is given;
        // try-with-resources closes the socket even if writing or reading throws.
        try (Socket sock = new Socket(url.getHost(), url.getPort())) {
            //HTTP Multipart Message Body
            String data = "--formboundary\n" +
                    "Content-Disposition: form-data; name=\"events\"\r\n\r\n" +
                    eventLog +
                    "--formboundary\n" +
                    "Content-Disposition: form-data; name=hiddenJava\r\n\r\n" +
                    source + "\r\n\r\n" +
                    "--formboundary\n" +
                    "Content-Disposition: form-data; name=\"logfile\"; filename=\"\"\n" +
                    "Content-Type: application/octet-stream\r\n\r\n\r\n" +
                    "--formboundary\n" +
                    "Content-Disposition: form-data; name=\"javafile\"; filename=\"\"\n" +
                    "Content-Type: application/octet-stream" + "\r\n\r\n" +
                    "--formboundary\n" +
                    "Content-Disposition: form-data; name=\"logURL\"\r\n\r\n\r\n" +
                    "--formboundary\n" +
                    "Content-Disposition: form-data; name=\"javaURL\"\r\n\r\n\r\n" +
                    "--formboundary--\r\n";

            //HTTP Headers
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));
            // Content-Length counts UTF-8 bytes to match the writer's encoding, so a body
            // containing "é" counts two bytes for that one character.
            wr.write("POST /_eg?link_only HTTP/1.1\r\n" +
                    "Host: " + url.getHost() + "\r\n" +
                    "Connection: close\r\n" +
                    "Content-Length:" + data.getBytes("UTF-8").length + "\r\n" +
                    "Referer: http://localhost/\r\n" +
                    "Cache-Control: no-cache\r\n" +
                    "Pragma: no-cache\r\n" +
                    "Accept: text/html;\r\n" +
                    "Origin: http://" + url.getHost() + "\r\n" +
                    "User-Agent: Mozilla/5.0 HJ-Viz\r\n" +
                    "Content-Type: multipart/form-data; boundary=formboundary\r\n" +
                    "Accept-Encoding: gzip,deflate,sdch\r\n" +
                    "Accept-Language: en-US,en;\r\n\r\n");

            // Send HTTP message body
            wr.write(data);
            // Flushing pushes the buffered headers and body onto the socket before reading;
            // otherwise the server could wait on data still held in the buffer.
            wr.flush();

            // Receive and process HTTP response
            BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            // Reading stops only at end of stream, which relies on the server closing the
            // connection as the Connection: close header asks.
            String line = rd.readLine();
            while (line != null) {
                response.append(line);
                response.append('\n');
                line = rd.readLine();
            }
            // Drops the newline appended after the final line, so a reply of lines "A" and "B"
            // yields "A\nB".
            response.deleteCharAt(response.lastIndexOf("\n"));

            // Close open resources
            wr.close();
            rd.close();

            return response.toString();
        }
    }
}
