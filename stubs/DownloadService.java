package com.seldevel.app;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Stand-in for the system download service: for each request that the app enqueues, it fetches the
 * request's URL into the request's destination, reporting it running with its bytes, then
 * successful, or failed when the server answers an error. As the system does, it saves under the next
 * free name (name-1.apk, ...) while a file stands at the destination, deletes a removed download's
 * file, and numbers requests from 1 (Robolectric's own shadow, which keeps the requests here, starts
 * at 0).
 */
@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        ShadowRequest download = Shadow.extract(request);
        download.setStatus(DownloadManager.STATUS_RUNNING);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
            if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
            download.setTotalSize(c.getContentLengthLong());
            File file = new File(download.getDestination().getPath());
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            for (int i = 1; file.exists(); i++) {
                file = new File(file.getParent(), name.substring(0, dot) + "-" + i + name.substring(dot));
            }
            request.setDestinationUri(Uri.fromFile(file));
            file.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; download.setBytesSoFar(download.getBytesSoFar() + n)) {
                    out.write(buf, 0, n);
                }
            }
            download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            download.setStatus(DownloadManager.STATUS_FAILED);
        }
        return super.enqueue(request) + 1;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        for (long id : ids) {
            DownloadManager.Request request = getRequest(id - 1);
            if (request != null) new File(((ShadowRequest) Shadow.extract(request)).getDestination().getPath()).delete();
        }
        return super.remove(minusOne(ids));
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        return super.query(ids == null ? query : new DownloadManager.Query().setFilterById(minusOne(ids)));
    }

    private static long[] minusOne(long[] ids) {
        return Arrays.stream(ids).map(id -> id - 1).toArray();
    }
}
