package com.brarilor.mobile.mathforkids.utils.lipi;

import android.content.Context;
import android.content.res.AssetManager;

import com.brarilor.mobile.mathforkids.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset folder, such as the recognizer's "projects", into a folder on the device once.
 */
public class AssetInstaller {

    private final Context context;
    private final String assetFolder;
    private final File target;

    public AssetInstaller(Context context, String assetFolder, String dir) {
        this.context = context;
        this.assetFolder = assetFolder;
        this.target = new File(dir, assetFolder);
    }

    public boolean needToUnzipFileAndLowStorage() {
        return !target.exists() && CommonUtils.isLowStorage(context);
    }

    public void execute() throws IOException {
        if (!target.exists()) {
            copy(context.getAssets(), assetFolder, target);
        }
    }

    /**
     * Copies a file, or each file below a folder; a file's folders are made as it is copied.
     */
    private static void copy(AssetManager assets, String path, File destination) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            for (String child : children) {
                copy(assets, path + "/" + child, new File(destination, child));
            }
            return;
        }
        if (!destination.getParentFile().mkdirs() && !destination.getParentFile().isDirectory()) {
            throw new IOException("Cannot create " + destination.getParentFile());
        }
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
