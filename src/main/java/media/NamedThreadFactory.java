/*
 * Thread factory whose kind picks the thread. Kind 0 gives a daemon thread named for the resolver
 * timeout scheduler; any other kind gives a plain, non-daemon audio-track release thread.
 */
package media;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                Thread thread = new Thread(runnable, "mytv-movie-resolver-timeout");
                // Daemon, so a waiting timeout thread does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            default:
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
