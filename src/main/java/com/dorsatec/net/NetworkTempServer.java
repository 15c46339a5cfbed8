/*
 * Hands out HTTP links to temporary content. Each getURL stores its argument in a TempStorage and
 * appends the returned id to the host URL plus /temp/file?id=. TempFileServlet resolves that id
 * back through get. Storage can be injected with setStorage; otherwise start creates a
 * LocalTempStorage over a net-temp directory, so storage must be set or started before any call. A
 * name, when given, travels as a filename query parameter, which the servlet turns into a download
 * header.
 */
package com.dorsatec.net;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NetworkTempServer implements TempFileServer {
    private static final Logger log = LoggerFactory.getLogger(NetworkTempServer.class);


    /**
     * The servlet reads this query parameter name to build its Content-Disposition header.
     */
    private static String FILE_NAME_PARAMETER = "filename";

    private TempStorage storage;
    @In
    private Scheduler scheduler;
    @In
    private WebServer web;

    public TempStorage getStorage() {
        return storage;
    }

    public void setStorage(TempStorage storage) {
        this.storage = storage;
    }

    @Start
    public void start() {
        // Falls back only when nothing was injected, and calling setStorage later swaps the store,
        // so ids issued by the old store stop resolving.
        if (this.storage == null) {
            // The directory is relative to the working directory, and LocalTempStorage empties it,
            // so a restart drops all earlier content.
            File tempDir = new File("net-temp");
            tempDir.mkdirs();
            this.storage = new LocalTempStorage(tempDir);
        }
    }

    public long getFileCount() {
        return storage.getCount();
    }

    @Override
    public URL getURL(byte[] data) {
        return getURL(data, null);
    }

    @Override
    public URL getURL(byte[] data, String name) {
        try {
            // For example, with id 42 the result is the host URL followed by
            // /temp/file?id=42&filename= and the encoded name; without a name it ends at 42.
            String param = name == null ? "" : "&" + FILE_NAME_PARAMETER + "=" + Utils.encode(name);
            return new URL(getPath() + storage.store(data) + param);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public URL getURL(InputStream is) {
        return getURL(is, null);
    }

    @Override
    public String getId(InputStream is) {
        // Returns the bare id as a decimal string with no URL; the servlet's upload path uses
        // this.
        return storage.store(is) + "";
    }

    @Override
    public URL getURL(InputStream is, String name) {
        try {
            String param = name == null ? "" : "&" + FILE_NAME_PARAMETER + "=" + Utils.encode(name);
            return new URL(getPath() + storage.store(is) + param);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public URL getURL(File file) {
        try {
            // The name goes in the fragment, which clients do not send to the server, so the
            // servlet sees no filename and sets no attachment header.
            return new URL(getPath() + storage.store(file) + "#" + Utils.encode(file.getName()));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public URL getURL(File file, String name) {
        try {
            // An explicit name replaces the fragment with a real filename parameter.
            String param = name == null ? "#" + Utils.encode(file.getName()) : "&" + FILE_NAME_PARAMETER + "=" + Utils.encode(name);
            return new URL(getPath() + storage.store(file) + param);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public URL getURL(URL url) {
        try {
            // Carries no name at all, so the download gets no attachment header.
            return new URL(getPath() + storage.store(url));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public URL getURL(URL url, String name) {
        try {
            String param = name == null ? "" : "&" + FILE_NAME_PARAMETER + "=" + Utils.encode(name);
            return new URL(getPath() + storage.store(url) + param);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public URL getURL(FileObject file) {
        try {
            // A null filename leaves out the parameter, and the content is stored through the
            // stream path, so its handling depends on the stream's type.
            String param = file.getFilename() == null ? "" : "&" + FILE_NAME_PARAMETER + "=" + Utils.encode(file.getFilename());
            return new URL(getPath() + storage.store(file.getStream()) + param);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every link depends on WebServer.getHostUrl, which is read fresh for each call.
     */
    private String getPath() {
        return web.getHostUrl() + "/temp/file?id=";
    }

    @Override
    public InputStream get(long id) {
        return storage.get(id);
    }
}
