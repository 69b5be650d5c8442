/*
 * Copies files from the app's Android assets to the file system, recursing through asset
 * directories. A name containing a dot is taken as a file and copied with copyAssetFile. Any other
 * name is taken as a directory whose entries are listed and handled the same way. Files that
 * already exist at the target are left as they are, and failures are logged or printed rather than
 * thrown.
 */
package com.drateria.sdk.model.help;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsHelper {
    private static final String LOG_TAG = AssetsHelper.class.toString();

    public static void copyAssetFileOrDir(AssetManager mgr, String fileOrDir, String targetPath) {
        try {
            String assets[];
            // The dot test alone decides file or directory, so a directory named like "a.b" is
            // treated as a file and a file with no dot as a directory.
            boolean isFile = fileOrDir.contains(".");
            if(isFile == true) {
                copyAssetFile(mgr, fileOrDir, targetPath);
            } else { //directory
                // For "models/face" under "/data/x", this is "/data/x/models/face".
                File targetDir = new File(targetPath + File.separator + fileOrDir);
                if (targetDir.exists() || !targetDir.isDirectory()) {
                    targetDir.mkdirs();
                }
                assets = mgr.list(fileOrDir);
                // A file goes into targetDir; a subdirectory appends its whole asset path to
                // targetPath, as this one did.
                for(String asset: assets) {
                    copyAssetFileOrDir(mgr, fileOrDir + File.separator + asset, asset.contains(".") ? targetDir + File.separator + asset : targetPath);
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e.getMessage());
        }
    }

    public static void copyAssetFile(AssetManager mgr, String srcAsset, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File targetFile = new File(destPath);
            // Existing files are never overwritten, so copying the same tree twice only fills in
            // what is missing.
            if(!targetFile.exists()) {
                out = new FileOutputStream(targetFile);
                in = mgr.open(srcAsset);
                // Streams the asset in 10240-byte chunks until read returns -1.
                byte[] buffer = new byte[10240];
                int read;
                while((read = in.read(buffer)) != -1){
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        } catch(Exception e) {
            e.printStackTrace();
            // An empty or partial copy would never be replaced, since existing files are kept.
            if (out != null) {
                new File(destPath).delete();
            }
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
