package com.dorsatec.net;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.web.WebServlet;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.http.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/temp/file/*")
public class TempFileServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(TempFileServlet.class);

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.service(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, String> params = HttpUtils.getParamMap(req);

        // A missing or non-numeric id becomes 0 through NumberUtils.toLong, which storage never
        // issues, so it ends in the 404 branch.
        InputStream in = Kernel.get(TempFileServer.class).get(NumberUtils.toLong(params.get("id")));
        if (in == null) {
            String response = "Upload expired or invalid";
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            // Only the presence of jsonErrors matters; any value, even an empty one, selects the
            // JSON body.
            if (params.containsKey("jsonErrors")) {
                resp.setHeader("Content-Type", "application/json");
                response ="{\"errorMessage\": \"" + response + "\"}";
            }
            IOUtils.copy(new ByteArrayInputStream(response.getBytes()), resp.getOutputStream());
            // Closing the output ends the response before the early return.
            resp.getOutputStream().close();
            return;
        }

        resp.setContentType("application/octet-stream");
        resp.setHeader("X-Content-Type-Options", "nosniff");
        // With filename=true the content type changes, and since the value is not empty, the
        // header below becomes attachment; filename="true".
        if ("true".equals(params.get("filename"))) {
            resp.setContentType("application/x-unknown");
        }
        if (!Is.empty(params.get("filename"))) {
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + params.get("filename") + "\"");
        }

        resp.setStatus(HttpServletResponse.SC_OK);
        // The finally block closes the storage stream even when the copy to the client fails
        // partway.
        try {
            IOUtils.copyLarge(in, resp.getOutputStream());
        } finally {
            in.close();
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String id = null;
            if (ServletFileUpload.isMultipartContent(request)) {
                ServletFileUpload upload = new ServletFileUpload();

                FileItemIterator iter = upload.getItemIterator(request);
                // Every non-field part is stored, but id is overwritten each time, so only the
                // last file part's id is returned; with no file parts, id stays null and prints as
                // "null".
                while (iter.hasNext()) {
                    FileItemStream item = iter.next();
                    // An upload item stream is not a FileInputStream, so getId copies it to a temp
                    // file at once, before the iterator moves on.
                    InputStream stream = item.openStream();

                    if (!item.isFormField()) {
                        id = Kernel.get(TempFileServer.class).getId(stream);
                    }
                }
            } else {
                // The raw request body is likewise drained into a temp file during this call.
                id = Kernel.get(TempFileServer.class).getId(request.getInputStream());
            }
            // The counter goes up once per POST, whatever the number of parts.
            Monitoring.getCounter("file-upload").increase();
            resp.getWriter().print(id);
            resp.setStatus(HttpServletResponse.SC_OK);
            return;
        } catch (FileUploadException e) {
            throw new RuntimeException(e);
        }
    }
}
