/*
 * Stores content under a long id, reads it back as a new stream, and counts entries.
 */
package com.dorsatec.net;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public interface TempStorage {
    long store(URL url);
    long store(File file);
    long store(byte[] data);
    long store(InputStream is);
    InputStream get(long id);
    long getCount();
}
