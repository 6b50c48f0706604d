/*
 * Serves local audio files over HTTP with NanoHTTPD, bound to localhost, so they can be fetched by
 * URL. Each request goes from serve to serveFile. serveFile decodes the base64 query parameter f
 * into a path and refuses any path whose canonical form lies outside the app's files directory. It
 * then answers with the whole file, a byte range or a not-modified reply, keyed by an ETag. Every
 * reply is built by one of the two createResponse overloads, and any IOException, including the
 * path refusal, becomes a 403 reply.
 */
package com.nortazo.orange.fileserver;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.utils.DataUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class AudioWebServer extends NanoHTTPD {
    /**
     * Clients build request URLs from HOST and PORT, and the constructor binds to that same port.
     */
    public static final String HOST = "http://localhost";
    public static final int PORT = 10091;

    public AudioWebServer() {
        super("localhost", PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Every file is labelled audio/mpeg, whatever its extension.
        String mimeType = "audio/mpeg";

        Map<String, String> headers = session.getHeaders();
        Map<String, List<String>> parms = session.getParameters();

        return serveFile(uri, headers, parms, mimeType);
    }

    /**
     * Both overloads add Accept-Ranges: bytes, which tells clients they may send Range requests to
     * seek.
     */
    private Response createResponse(Response.Status status, String mimeType, InputStream message, long totalBytes) {
        Response res = newFixedLengthResponse(status, mimeType, message, totalBytes);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response createResponse(Response.Status status, String mimeType, String message) {
        Response res = newFixedLengthResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response serveFile(String uri, Map<String, String> header, Map<String, List<String>> parms,
                               String mimeType) {
        Response res;
        try {
            // construct full filepath based on request; only files under the app's own folder
            // are served
            String filepath = DataUtils.base64DecodeNoWrap(parms.get("f").get(0));
            File f = new File(filepath);
            // Canonical paths resolve .. segments and symlinks before the prefix check. Appending
            // the separator stops a sibling folder that shares the same name prefix from matching.
            if (!f.getCanonicalPath().startsWith(MyApplication.getAppContext().getFilesDir().getCanonicalPath() + File.separator)) {
                throw new IOException("Outside the app's files: " + filepath);
            }

            // The tag changes whenever the path, modification time or length changes, because it
            // hashes the three joined into one string.
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + "" + f.length()).hashCode());

            long startFrom = 0;
            long endAt = -1;
            // Header keys are looked up in lower case.
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // bytes=100-199 gives startFrom 100 and endAt 199. For bytes=100- the
                        // empty end fails to parse, but startFrom is already 100, so endAt stays
                        // -1 and later becomes the last byte.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        } else if (minus == 0) {
                            // A suffix range such as bytes=-500 on a 2000-byte file starts at
                            // 1500. A suffix longer than the file clamps to 0.
                            startFrom = Math.max(0, f.length() - Long.parseLong(range.substring(1)));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = f.length();
            // startFrom is never negative here, so any Range header, even one that does not parse,
            // leads to a ranged reply starting at 0.
            if (range != null && startFrom >= 0) {
                // This branch is also reached for an empty file, where even offset 0 is past the
                // end.
                if (startFrom >= fileLen) {
                    res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);
                } else {
                    // An open or too-large end is clamped to the last byte. For example,
                    // bytes=100-99999 on a 2000-byte file becomes 100-1999, which is 1900 bytes.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // available() reports the length of the requested slice rather than the file
                    // size.
                    FileInputStream fis = new FileInputStream(f) {
                        @Override
                        public int available() throws IOException {
                            return (int) dataLen;
                        }
                    };
                    // Skipping puts the stream at the first requested byte, and the response sends
                    // newLen bytes from there.
                    fis.skip(startFrom);

                    res = createResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis, newLen);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // A conditional request whose ETag still matches gets 304 with no body.
                if (etag.equals(header.get("if-none-match"))) {
                    res = createResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                } else {
                    res = createResponse(Response.Status.OK, mimeType, new FileInputStream(f), fileLen);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // This also covers the out-of-folder refusal thrown above.
            res = createResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }

        return res;
    }
}
