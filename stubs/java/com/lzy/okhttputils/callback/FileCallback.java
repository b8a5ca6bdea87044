/*
 * Stand-in for okhttputils' FileCallback: writes the body to folder/fileName, reporting the
 * progress on the main thread as it goes.
 */
package com.lzy.okhttputils.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public abstract class FileCallback extends AbsCallback<File> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String folder;
    private final String fileName;

    public FileCallback(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }

    @Override
    public File parseNetworkResponse(Response response) throws Exception {
        File dir = new File(folder);
        dir.mkdirs();
        // A null fileName is not filled in here, unlike okhttputils, which takes a name from the
        // response headers or URL; File(dir, null) throws NullPointerException.
        File file = new File(dir, fileName);
        final long total = response.body().contentLength();
        long start = System.currentTimeMillis();
        long current = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                final long size = current;
                final long speed = size * 1000 / Math.max(1, System.currentTimeMillis() - start);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadProgress(size, total, total > 0 ? (float) size / total : 0, speed);
                    }
                });
            }
        }
        return file;
    }
}
