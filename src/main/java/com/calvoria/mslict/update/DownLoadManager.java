/*
 * Streams the file at path over HTTP into update.apk in the external storage root, replacing any
 * earlier copy, and returns that file; null means external storage was not mounted.
 */
package com.calvoria.mslict.update;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new archive to external storage, showing the bytes received in the dialog.
 */
public class DownLoadManager {
    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(5000);
        // The response's content length sets the dialog's maximum and progress is the running byte
        // total, so both count bytes.
        pd.setMax(conn.getContentLength());
        InputStream is = conn.getInputStream();
        File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
        FileOutputStream fos = new FileOutputStream(file);
        // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
        byte[] buffer = new byte[1024];
        int len;
        int total = 0;
        while ((len = is.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
            total += len;
            pd.setProgress(total);
        }
        fos.close();
        is.close();
        return file;
    }
}
