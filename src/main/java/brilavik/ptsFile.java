/*
 * Copies an asset directory and everything below it into a directory on the filesystem, creating
 * the target directories first and recursing into each asset entry that lists children of its own.
 */
package brilavik;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ptsFile {
    //把assets下的目录（含子目录）复制到指定目录
    public static void copyAssets(Context context, String assetDir, String dir) {
        try {
            AssetManager assets = context.getAssets();
            new File(dir).mkdirs();
            for (String name : assets.list(assetDir)) {
                String assetPath = assetDir + "/" + name;
                // An entry counts as a directory only when listing it returns at least one name,
                // and the copy then recurses into a matching target subdirectory.
                if (assets.list(assetPath).length > 0) {
                    copyAssets(context, assetPath, dir + "/" + name);
                    continue;
                }
                InputStream input = assets.open(assetPath);
                FileOutputStream fput = new FileOutputStream(dir + "/" + name);
                byte[] b = new byte[4096];
                // Moves the file in 4096-byte chunks until read returns -1.
                for (int n; (n = input.read(b)) != -1;) {
                    fput.write(b, 0, n);
                }
                input.close();
                fput.close();
            }
        } catch (IOException e) {
            // Each recursive call has its own catch, so a failure inside a subdirectory ends only
            // that subdirectory and the parent loop goes on.
            System.out.println("error: copyAssets " + assetDir);
        }
    }
}
