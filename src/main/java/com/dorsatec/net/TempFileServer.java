/*
 * Service contract for publishing temporary content: each getURL variant stores its argument and
 * returns a fetchable link, get reads content back by id, and getId stores a stream without
 * building a URL.
 */
package com.dorsatec.net;

import com.dorsatec.kernel.service.ServiceInterface;
import com.dorsatec.utils.FileObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

@ServiceInterface
public interface TempFileServer {
    URL getURL(byte[] data);

    URL getURL(byte[] data, String name);

    URL getURL(InputStream data);

    URL getURL(InputStream data, String name);

    URL getURL(File file);

    URL getURL(File file, String name);


    URL getURL(URL url);

    URL getURL(URL url, String name);

    URL getURL(FileObject file);

    InputStream get(long id);

    String getId(InputStream is);
}
