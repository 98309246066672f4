/*
 * Fetches a URL with HttpURLConnection straight into a file. The listener supplies the buffer
 * size, is told the total length, and decides after each chunk whether to stop. The body goes to a
 * sibling .part file that is renamed to the target only after the last byte is written, so the
 * target name appears only for a complete download. Non-200 answers and refused content types
 * raise IOException before any file is created.
 */
package com.miritix.boyz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP download into a file, written as outFile + ".part" and renamed when complete.
 */
public final class DownloadEngine {
    public interface DownloadListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private DownloadEngine() {
    }

    /**
     * Returns outFile once it is complete, or null when the listener stopped the download. No
     * partial file is left behind.
     */
    public static File download(String fromUri, File outFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadListener l) throws IOException {
        // The outer finally disconnects on every exit path, including a stop requested by the
        // listener and any exception.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if(acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code, including 206 or 304, becomes an IOException.
            if(code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if(type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the rest is lower-cased: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", so the refused set must hold lower-case types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if(unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 when the server gives no length, and the listener then
            // receives 0.
            l.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[l.getBufferSize()];
            File partFile = new File(outFile.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            // Opening the stream truncates any .part file left behind by an earlier attempt.
            OutputStream out = new FileOutputStream(partFile);
            try {
                long progress = 0;
                int n;
                while((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if(l.onProgress(progress)) {
                        // Returning here still runs the finally block, which closes both streams
                        // and deletes the .part file because complete is still false.
                        return null;
                    }
                }
                // Closed before the rename so every byte is on disk; the second close in finally
                // has no further effect.
                out.close();
                // renameTo signals failure only by returning false, hence the explicit check; the
                // .part file is then deleted in finally.
                if(!partFile.renameTo(outFile)) {
                    throw new IOException("Unable to rename " + partFile + " to " + outFile);
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if(!complete) {
                    partFile.delete();
                }
            }
            return outFile;
        } finally {
            connection.disconnect();
        }
    }
}
