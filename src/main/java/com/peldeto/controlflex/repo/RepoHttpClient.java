/*
 * Downloads one URL over HTTP with redirects followed by hand, a cap on body size and cancellation
 * that can stop a request part way. get runs a loop of requests and sends each through
 * sendCancellable, which checks the cancel flag every 50 ms. It follows a 3xx Location only when
 * isAllowedRedirect permits. Any other response has its body read through readCapped, where a null
 * result means the cap was passed and is reported as tooLarge. Redirect failures come back as a
 * result with an empty body, while cancellation or interruption is thrown as an IOException with
 * message "cancelled".
 */
package com.peldeto.controlflex.repo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

public final class RepoHttpClient {

    /**
     * Default body cap: 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    public static final long MAX_BYTES = 2L * 1024 * 1024;
    public static final int MAX_REDIRECTS = 5;

    /**
     * An empty body with tooLarge false comes from a redirect that was refused, one with no
     * Location, or too many hops; tooLarge true always comes with an empty body.
     */
    public record DownloadResult(int status, byte[] body, boolean tooLarge) {}

    private final HttpClient client;
    private final long maxBytes;

    public RepoHttpClient() {
        this(MAX_BYTES);
    }

    public RepoHttpClient(long maxBytes) {
        this.maxBytes = maxBytes;
        // The client itself never follows redirects, so get can check each hop's scheme before
        // going on.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public static boolean isAllowedRedirect(String fromUrl, String toUrl) {
        String from = fromUrl.toLowerCase(Locale.ROOT);
        String to = toUrl.toLowerCase(Locale.ROOT);
        if (from.startsWith("https://") && !to.startsWith("https://")) {
            return false;
        }
        return to.startsWith("https://") || to.startsWith("http://");
    }

    public DownloadResult get(String url) throws IOException {
        return get(url, () -> false);
    }

    public DownloadResult get(String url, BooleanSupplier cancelled) throws IOException {
        String current = url;
        // hop runs from 0 to 5, so at most six requests are made: the first plus five redirects.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            if (isCancelled(cancelled)) throw new IOException("cancelled");
            HttpRequest request = HttpRequest.newBuilder(URI.create(current))
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();
            HttpResponse<InputStream> response;
            try {
                response = sendCancellable(request, cancelled);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag, which catching InterruptedException cleared, so
                // callers further up still see it.
                Thread.currentThread().interrupt();
                throw new IOException("cancelled", ex);
            }
            int status = response.statusCode();
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String location = response.headers().firstValue("Location").orElse(null);
                if (location == null) return new DownloadResult(status, new byte[0], false);
                String resolved = URI.create(current).resolve(location).toString();
                if (!isAllowedRedirect(current, resolved)) {
                    return new DownloadResult(status, new byte[0], false);
                }
                current = resolved;
                continue;
            }
            // The stream is closed on every exit, including when the cap is passed and the rest of
            // the body is left unread.
            try (InputStream in = response.body()) {
                byte[] body = readCapped(in, maxBytes, cancelled);
                if (body == null) return new DownloadResult(status, new byte[0], true);
                return new DownloadResult(status, body, false);
            }
        }
        // Reached only when the sixth response is still a redirect; 599 is a status made up here
        // for "too many redirects".
        return new DownloadResult(599, new byte[0], false);
    }

    private HttpResponse<InputStream> sendCancellable(HttpRequest request, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        // An async send is used so the calling thread can keep checking for cancellation while the
        // request is pending.
        CompletableFuture<HttpResponse<InputStream>> future =
                client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        try {
            while (true) {
                if (isCancelled(cancelled)) {
                    future.cancel(true);
                    throw new IOException("cancelled");
                }
                try {
                    return future.get(50, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    // keep polling so cancellation can preempt the blocking HTTP call
                }
            }
        } catch (CancellationException ex) {
            throw new IOException("cancelled", ex);
        } catch (ExecutionException ex) {
            // A failure that races with cancellation is reported as cancellation, not as the
            // network error.
            if (isCancelled(cancelled)) throw new IOException("cancelled", ex);
            Throwable cause = ex.getCause();
            if (cause instanceof IOException io) throw io;
            if (cause instanceof InterruptedException ie) throw ie;
            throw new IOException(cause == null ? ex.getMessage() : cause.getMessage(), cause);
        } finally {
            // Any exit that leaves the request pending, such as an exception thrown early, cancels
            // it.
            if (!future.isDone()) future.cancel(true);
        }
    }

    private static boolean isCancelled(BooleanSupplier cancelled) {
        return cancelled.getAsBoolean() || Thread.currentThread().isInterrupted();
    }

    static byte[] readCapped(InputStream in, long maxBytes) throws IOException {
        return readCapped(in, maxBytes, () -> false);
    }

    /**
     * Returns null once more than maxBytes have arrived; a body of exactly maxBytes is accepted.
     * Cancellation is checked only between reads, so a read that blocks is not cut short by the
     * supplier.
     */
    static byte[] readCapped(InputStream in, long maxBytes, BooleanSupplier cancelled) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            if (isCancelled(cancelled)) throw new IOException("cancelled");
            total += n;
            if (total > maxBytes) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
