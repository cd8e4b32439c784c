/*
 * Copies one file into another in 2048-byte chunks and can report percentage progress to a
 * ProgressShower callback. cut builds a move on top of copy by deleting the source only after the
 * copy succeeds. A single static cancel flag is shared by every copy, and cancel, called from
 * another thread, stops whichever loop is running.
 */
package net.p4p.base;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTransferer {
    private static final int buferSize = 2048;
    public static final String tag = "FileTransferer";

    /**
     * Volatile so that a write from a cancelling thread is seen by the copy loop's condition on
     * its next pass.
     */
    private static volatile boolean cancel = false;

    public static void cancel(){
        cancel = true;
    }

    public static boolean copy(File source, File target, ProgressShower progressShower) {
        // Cleared on entry, so a cancel issued before copy starts has no effect on it.
        cancel = false;
        if (!source.exists())
            return false;

        InputStream is = null;
        OutputStream os = null;
        long size;
        boolean res = false;
        try {
            is = new FileInputStream(source);
            // Passing false truncates an existing target rather than appending to it.
            os = new FileOutputStream(target, false);
            byte[] buffer = new byte[buferSize];
            int curentProgress = 0;
            int length;
            long totalRead = 0;
            size = source.length();
            // copy the file content in bytes
            do {
                length = is.read(buffer);
                totalRead += length;
                if (length > 0)
                    os.write(buffer, 0, length);
                if (progressShower != null)
                    if (++curentProgress > 2000) {
                        curentProgress = 0;
                        int percent = (int) ((float) totalRead / size * 100f);
                        progressShower.showProgress(percent);
                        Log.d(tag,"Progress shown");
                    }
            }
            while (length > 0 && !cancel);

            is.close();
            os.close();
            res = true;
            // A cancelled copy deletes the partial target and reports failure.
            if(cancel){
                res=false;
                target.delete();
            }

        } catch (Exception e) {
            // On an I/O error the result stays false and any partial target is left in place.
            Log.d(tag, "Unable to copy");
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (Exception closeError) {
            }
        }

        return res;
    }

    public static boolean cut(File source, File target, ProgressShower progressShower) {
        boolean copied = copy(source, target, progressShower);
        if(copied)
            source.delete();
        return copied;
    }

    public interface ProgressShower {
        void showProgress(int progress);
    }
}
