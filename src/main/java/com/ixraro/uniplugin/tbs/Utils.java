/*
 * Copies the top-level files of an asset folder into a folder on disk, logging errors rather than
 * passing them to the caller.
 */
package com.ixraro.uniplugin.tbs;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
  public static void copyAssetsToSDCard(Context context, String assetsPath, String folderPath) {
    AssetManager am = context.getAssets();
    String[] fileList;
    try {
      // If the asset folder cannot be listed, nothing is created or copied.
      fileList = am.list(assetsPath);
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    File dir = new File(folderPath);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    // Each file has its own try block: one failed copy is logged and the loop goes on. An entry
    // that is a subfolder cannot be opened as a file, so it fails the same way.
    for (String fileName : fileList) {
      try (InputStream in = am.open(assetsPath + "/" + fileName);
           OutputStream out = new FileOutputStream(new File(dir, fileName))) {
        copyFile(in, out);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

    /*
     *
     * 描述：文件拷贝
     *
     * @param input
     *
     * @param outputStream
     *
     * @throws IOException
     */

  public static void copyFile(InputStream input, OutputStream outputStream) throws IOException {
    // Copies in 1 KiB chunks until end of stream. The caller opens and closes both streams. Errors
    // are logged and then thrown again to the caller.
    try {
      byte[] buffer = new byte[1024];

      int n;
      Log.i("Qbsdk", "copy 进行中...");
      while ((n = input.read(buffer)) != -1) {
        outputStream.write(buffer, 0, n);
      }
      Log.i("Qbsdk", "copy 文件成功");
    } catch (Exception e) {
      e.printStackTrace();
      Log.i("Qbsdk", "copy 文件失败" + e.getMessage());
      throw e;
    }

  }
}
