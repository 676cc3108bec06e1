package com.priderex.bupeng.voicechat;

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
 * Downloads files over HTTP.
 */
public final class DownloadUtils
{
    /** Follows a download, and may stop it. */
    public interface ProgressListener
    {
        /** The number of bytes between two onProgress calls. */
        int getProgressInterval();

        /** Reports the bytes read so far; returning true stops the download. */
        boolean onProgress(long progressBytes);

        /** The size the server announced, 0 when it is not known. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils()
    {
    }

    /**
     * Gets fromUri with an HTTP GET that accepts acceptHeader and writes the body to toFile. A
     * response whose Content-Type is one of unacceptableMimeTypes fails with an IOException, like
     * any other failure. A download that fails or that the listener stops leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getContentType connects and sends the request, so the Accept header has to be set
            // before this call.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            // getContentLengthLong returns -1 when the length is unknown, and this turns that into
            // the 0 the listener expects.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            try (InputStream in = connection.getInputStream()) {
                boolean complete = false;
                OutputStream out = new FileOutputStream(toFile);
                try {
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    long reportedBytes = 0;
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // Reports once at least an interval has arrived since the last report. For
                        // example, an interval of 65536 with full 8192-byte reads reports on every
                        // eighth read.
                        if (progressBytes - reportedBytes >= listener.getProgressInterval()) {
                            reportedBytes = progressBytes;
                            if (listener.onProgress(progressBytes)) {
                                // Stopping leaves complete false, so the finally block below
                                // deletes the partial file.
                                return;
                            }
                        }
                    }
                    complete = true;
                } finally {
                    out.close();
                    if (!complete) {
                        // This also runs when a read or write throws; the exception still
                        // propagates after the file is deleted.
                        toFile.delete();
                    }
                }
            }
        } finally {
            // Runs on every exit, including the throw for an unacceptable content type.
            connection.disconnect();
        }
    }
}
