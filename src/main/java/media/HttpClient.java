/*
 * Shared networking helpers. fetchAsync passes a URL, header map and callback to a BackgroundTask
 * of kind 2 and runs it on one process-wide pool, returning at once. readAllBytes drains a stream
 * into a byte array under a size cap.
 */
package media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpClient {
    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent fetches do not
     * queue behind each other.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void fetchAsync(String url, Map headers, ResponseCallback responseCallback) {
        executor.execute(new BackgroundTask(url, headers, responseCallback, 2));
    }

    // Reads the whole stream and closes it; bodies over 16 MiB are rejected.
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            // A null stream reads as an empty body instead of throwing.
            return new byte[0];
        }
        // try-with-resources closes the caller's stream on every exit, including the size-limit
        // throw.
        try (InputStream ignored = inputStream;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[8192];
            int totalLength = 0;
            while (true) {
                int read = inputStream.read(bytes);
                if (read == -1) {
                    return byteArrayOutputStream.toByteArray();
                }
                totalLength += read;
                // The check runs before the write, so a body of exactly 16,777,216 bytes succeeds
                // and one more byte throws.
                if (totalLength > 0x1000000) {
                    throw new IOException("Response is too large");
                }
                byteArrayOutputStream.write(bytes, 0, read);
            }
        }
    }
}
