package com.dorsatec.net;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public interface TempStorage {
    long store(URL is);
    long store(File is);
    long store(byte[] is);
    long store(InputStream is);
    InputStream get(long id);
    long getCount();
}
