/*
 * Stand-in for outside code that can't be had here: keeps the program to one running copy.
 */
package md.gov.stisc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class Single {

    /** Held for the life of the program, so the lock stays taken. */
    private static FileLock lock;

    private Single() {
    }

    /** Takes an exclusive lock on a file in the temp folder; a second copy says so and exits. */
    public static synchronized void init() {
        final File file = new File(System.getProperty("java.io.tmpdir"), "msccm-single.lock");
        try {
            final FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
            lock = channel.tryLock();
        } catch (IOException ex) {
            lock = null;
        }
        if (lock == null) {
            System.err.println("The program is already running.");
            System.exit(1);
        }
    }
}
