/*
 * Holds temporary content under random positive long ids in a Guava cache whose entries expire a
 * fixed time after their last write. The timeout comes from Utils.prop with 7200 and the
 * network.temp.timeout key. Stored values are URLs, Files or InputStreams, and get turns each one
 * into a fresh stream. It first copies a stored stream into a temp file. On removal the listener
 * deletes File values and closes stream values, so content that is only referenced is kept as a
 * URL to escape deletion.
 */
package com.dorsatec.net;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalTempStorage implements TempStorage {
    private static final Logger log = LoggerFactory.getLogger(LocalTempStorage.class);

    /**
     * Values are URL, File or InputStream only, because get throws for any other type.
     */
    private Cache<Long, Object> map;

    private final SecureRandom random = new SecureRandom();
    private File dir;

    public LocalTempStorage(File dir) {
        // Because get puts the copied file back under the same id, the first read of a stream
        // entry also restarts that entry's expiry clock.
        this.map = CacheBuilder.newBuilder().
                expireAfterWrite(Utils.prop(7200, "network.temp.timeout"), TimeUnit.SECONDS).
                removalListener(new RemovalListener<Long, Object>() {
                    @Override
                    public void onRemoval(RemovalNotification<Long, Object> notification) {
                        log.debug("Expiring: {} = {}", notification.getKey(), notification.getValue());
                        // Guava also notifies on replacement, so when get swaps a stream for its
                        // temp file, the old stream is closed here.
                        if (notification.getValue() instanceof File) {
                            ((File) notification.getValue()).delete();
                        } else if (notification.getValue() instanceof InputStream) {
                            IOUtils.closeQuietly((InputStream) notification.getValue());
                        }
                    }
                }).
                build();
        // Empties the directory before it is assigned, so files from an earlier run are gone when
        // storage starts.
        FileUtils.cleanDirectory(dir);
        this.dir = dir;
    }

    /**
     * Masks off the sign bit and retries on zero or on an id that is still live; for example, a
     * random value of -5 becomes Long.MAX_VALUE - 4.
     */
    private long nextId() {
        long next;
        do {
            next = random.nextLong() & Long.MAX_VALUE;
        } while (next == 0 || map.getIfPresent(next) != null);
        return next;
    }

    @Override
    public long store(URL url) {
        long newId = nextId();
        log.debug("Store {} -> {}", newId, url);
        map.put(newId, url);
        return newId;
    }

    @Override
    public long store(File file) {
        long newId = nextId();
        log.debug("Store {} -> {}", newId, file);
        // Kept as a URL, so that expiry leaves the caller's file in place; only own temp files are deleted.
        map.put(newId, Utils.toURL(file.toURI().toString()));
        return newId;
    }

    /**
     * Writes the bytes to a new temp file and registers it as a File, so expiry deletes it; an
     * IOException becomes a RuntimeException, and the finally block closes the output stream
     * either way.
     */
    @Override
    public long store(byte[] data) {
        FileOutputStream out = null;
        try {
            File file = Temp.file("tmp");
            out = new FileOutputStream(file);
            IOUtils.write(data, out);

            long newId = nextId();
            map.put(newId, file);
            return newId;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    @Override
    public long store(InputStream stream) {
        long newId = nextId();
        log.trace("Store {} -> {}", newId, stream);

        // A FileInputStream is kept as it is and copied on its first get, while any other stream
        // is drained into a temp file now, so the caller's stream is consumed before this returns.
        if (stream instanceof FileInputStream) {
            map.put(newId, stream);
        } else {
            File file = Temp.file(stream, "tmp");
            map.put(newId, file);
        }
        return newId;
    }

    /**
     * Synchronized so that two concurrent first reads of a stream entry cannot both try to copy
     * the same stream.
     */
    @Override
    public synchronized InputStream get(long id) {
        log.trace("Get {}", id);
        try {
            Object object = map.getIfPresent(id);
            // The method returns null only for an id that was never issued or has expired.
            if (object == null) {
                return null;
            }
            if (object instanceof InputStream) {
                // A stream reads once: the first get copies it to a temp file that every get reads.
                object = Temp.file((InputStream) object, "tmp");
                map.put(id, object);
            }
            if (object instanceof URL) {
                return ((URL)object).openStream();
            }
            if (object instanceof File) {
                return new FileInputStream((File) object);
            }
            // Every failure here, including an unsupported value type, reaches the caller wrapped
            // in a RuntimeException.
            throw new IllegalStateException(object.getClass().getName() + " is unsupported");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Guava's size is approximate and can include expired entries that have not been cleaned up
     * yet.
     */
    @Override
    public long getCount() {
        return map.size();
    }
}
