/*
 * Queues file downloads with the Android DownloadManager and handles them one at a time on a
 * single worker thread, reporting each stage to a MyDownloadRequest callback through the Handler
 * built with the manager. Callers add or restore requests, matched by URL, into requestMap. The
 * worker takes the lowest key, enqueues it if it is new, polls its status once a second and
 * removes it when it ends. Each report goes through PublishRunable, which posts to the handler and
 * blocks the worker until that thread has handled it. The activity must forward pause and resume
 * so a stalled-download dialog can be hidden and later shown again; cancellations are only
 * flagged, and the worker carries them out.
 */
package net.p4p.base;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class MyDownloadManager {
    private String TAG = "MyDownloadManager";
    private DownloadManager dwlManager;
    /**
     * Pending and active downloads by key. Keys come from idIterator and SparseArray keeps them
     * sorted, so index 0 is always the oldest entry still present.
     */
    private SparseArray<MyDownloadBlock> requestMap;
    /**
     * The single worker. The worker sets it to null when the map empties, and addDownload replaces
     * it once it is null or has ended.
     */
    private Thread downloadThread;
    /**
     * Last key handed out. It restarts after the map empties, so keys are unique only while
     * entries remain.
     */
    private int idIterator;
    /**
     * When true, a stall cancels every download instead of showing a dialog, and a failed enqueue
     * shows no alert.
     */
    private boolean uiHidden;
    /**
     * True while a timeout dialog is due on screen; onActivityResume rebuilds the dialog when this
     * is set.
     */
    private boolean mustShowTimeoutDialog=false;
    /**
     * Created on the constructing thread, so every publication runs on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * The worker's runnable, kept so the activity hooks can reach its dialog and its publisher.
     */
    private BackgroundRunable backgroundRunable;
    /**
     * Holding the observer in a field keeps it reachable, since a FileObserver that is garbage
     * collected stops sending events.
     */
    private MyFileObserver fObserver;


    public MyDownloadManager(Context context) {
        dwlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        requestMap = new SparseArray<MyDownloadBlock>();
    }

    /**
     * Dismissing leaves mustShowTimeoutDialog as it was, so the dialog can be rebuilt on resume.
     */
    public void onActivityPausse() {
        uiHidden = true;
        if (backgroundRunable != null) {
            backgroundRunable.dismissTimeoutDialog();
        }

    }

    public void onActivityResume() {
        uiHidden = false;

        // Replays command 4 on this thread to rebuild the timeout dialog. dontNotify skips the
        // notify because this run was not started by publish().
        if (backgroundRunable != null && backgroundRunable.curentDownloadBlock != null && mustShowTimeoutDialog ) {
            backgroundRunable.curentDownloadBlock.comand = 4;
            backgroundRunable.publishRunable.dontNotify =true;
            backgroundRunable.publishRunable.run();
        }
    }

    /**
     * Finds the first block with the same URL, points it at the new request object and replays its
     * last status to it. Returns that block's key, or -1 when no block matches.
     */
    public synchronized int resetRequest(MyDownloadRequest request) {
        int result = -1;
        for (int i = 0; i < requestMap.size(); i++) {
            MyDownloadBlock block = requestMap.valueAt(i);
            String url = block.request.getUrl();
            if (url.contentEquals(request.getUrl())) {
                block.request = request;
                result = requestMap.keyAt(i);
                resteoreRequestUI(block, result);
                break;
            }

        }
        return result;
    }

    /**
     * Looks in the system DownloadManager for a download that is pending, running or paused and
     * whose URI equals the request's URL. The status constants are bit flags, so the OR matches
     * any of the three.
     */
    public int restoreDownload(MyDownloadRequest request) {
        int result = -1;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        Cursor c = dwlManager.query(query);
        if (c != null) {
            int cIndexId = c.getColumnIndex(DownloadManager.COLUMN_ID);
            int cIndexDwlUri = c.getColumnIndex(DownloadManager.COLUMN_URI);

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {

                    String cDwlUri = c.getString(cIndexDwlUri);
                    if (cDwlUri!=null) {
                        try {
                            if (request.getUrl().contentEquals(cDwlUri)) {
                                // _new false tells the worker to poll the existing system id
                                // instead of enqueueing the URL again.
                                MyDownloadBlock dwlBlock = new MyDownloadBlock(request, false);
                                dwlBlock.downloadId = c.getLong(cIndexId);
                                // If the URL is already in requestMap, addDownload returns that
                                // key and the system id found here is dropped.
                                result = addDownload(dwlBlock);
                                break;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Ups no canonical available");
                        }
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }
        // Returns the key, or -1 when no matching system download is found or the query gives no
        // cursor.
        return result;
    }

    /**
     * Entry point for a fresh download; the block is marked new, so the worker will enqueue it.
     */
    public int addDownload(MyDownloadRequest request) {
        MyDownloadBlock dwlBlock = new MyDownloadBlock(request, true);
        return addDownload(dwlBlock);
    }

    /**
     * Deduplicates by URL. An existing block keeps its key and the passed block is discarded; in
     * both cases the passed request gets onPending.
     */
    private synchronized int addDownload(MyDownloadBlock dwlBlock) {
        int resultKey = -1;
        boolean downloadExists = false;
        for (int i = 0; i < requestMap.size(); i++) {
            MyDownloadBlock blk = requestMap.valueAt(i);
            if (blk.request.getUrl().contentEquals(dwlBlock.request.getUrl())) {
                downloadExists = true;
                resultKey = requestMap.keyAt(i);
                Log.v(TAG, "Download already created for key=" + resultKey);
                break;
            }
        }
        dwlBlock.request.onPending();
        if (!downloadExists) {
            // Numbering restarts when the map is empty, so after all downloads finish the next one
            // gets key 1.
            if (requestMap.size() == 0) {
                idIterator = 0;
            }
            idIterator++;
            requestMap.put(idIterator, dwlBlock);
            // A Thread can be started only once, so a finished worker is replaced. A live worker
            // reaches the new entry on a later pass because it reads the map on every loop.
            if (downloadThread == null || downloadThread.getState() == Thread.State.TERMINATED) {
                backgroundRunable = new BackgroundRunable();
                downloadThread = new Thread(backgroundRunable);
            }
            // Only a freshly built thread is started; a running worker is left alone.
            if (downloadThread.getState() == Thread.State.NEW) {
                downloadThread.start();
            }

            resultKey = idIterator;
            Log.v(TAG, "Download created for key=" + resultKey);
        }
        return resultKey;
    }

    /**
     * Cancels by key; an unknown key does nothing.
     */
    public synchronized void cancelDownload(int key) {
        MyDownloadBlock block = requestMap.get(key);
        if (block != null) {
            // -100 is the block's initial id, meaning no system download has been assigned yet.
            if (block.downloadId != -100) {
                File destination = block.request.getDestination();
                // When the file exists, onPostCancel waits for the observer to see it deleted.
                // DelayedFileDeleter removes the file after 15 seconds if it is still there.
                if (destination.exists()) {
                    block.request.onCancel();
                    fObserver = new MyFileObserver(destination, block.request);
                    fObserver.startWatching();
                    DelayedFileDeleter deleter = new DelayedFileDeleter(destination);
                    Thread thr = new Thread(deleter);
                    thr.start();
                } else {
                    block.request.onPostCancel();
                }
                // The worker sees this flag on its next poll, removes the system download and
                // drops the entry. The block stays in the map until then.
                block.toBeCanceled = true;
                block.status = MyDownloadBlock.status_canceling;

            } else {
                // No system download exists yet, so the entry is removed at once without any
                // worker step.
                block.request.onPostCancel();
                requestMap.remove(key);
                Log.v(TAG, "Download removed without starting for key=" + key);
            }

        }

    }

    public synchronized void cancelAllDownloads() {
        // Keys are copied first because cancelDownload can remove entries, which would shift
        // SparseArray indexes during the loop.
        int keys[] = new int[requestMap.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = requestMap.keyAt(i);
        }
        for (int key : keys) {

            cancelDownload(key);
        }
    }

    /**
     * The worker's removals, under the lock that the UI thread's methods take.
     */
    private synchronized void removeRequest(int key) {
        requestMap.remove(key);
    }

    public void setHiddenUi(boolean isHidden) {
        uiHidden = isHidden;
    }

    /**
     * Replays the callback for the block's last status. The publisher writes initializing and
     * downloading, cancelDownload writes canceling, and pending is the initial value.
     */
    private void resteoreRequestUI(MyDownloadBlock block, int requestMapkey) {
        switch (block.status) {
            case MyDownloadBlock.status_pending:
                block.request.onPending();
                break;
            case MyDownloadBlock.status_initialazing:

                block.request.onPreDownload(requestMapkey);
                break;
            case MyDownloadBlock.status_downloading:

                block.request.onDownloading(block.progress);
                break;
            case MyDownloadBlock.status_canceling:
                block.request.onCancel();
                break;

        }
    }

    /**
     * Callbacks for one download; getUrl identifies it and getDestination is where the system
     * saves it. The worker triggers most of them through PublishRunable on the handler's thread.
     * onPending, onCancel and onPostCancel also run on the thread that calls addDownload,
     * resetRequest or cancelDownload.
     */
    public interface MyDownloadRequest {

        void onFailed();

        String getUrl();

        File getDestination();

        String getAnalyticName();

        void onPending();

        void onTimeOutReached();

        void onTimeOutRestored();

        void onPreDownload(int accessKey);

        void onCancel();

        void onPostCancel();

        void onPostDownload();

        void onDownloading(int progress);


    }

    /**
     * Per-download state shared by the caller's thread, the worker and the publisher.
     */
    private class MyDownloadBlock {
        public final static int status_pending = 0;
        public final static int status_initialazing = 1;
        public final static int status_downloading = 2;
        public final static int status_canceling = 3;

        int progress;
        /**
         * Stays -100 until a system id is assigned, either by the worker's enqueue or by
         * restoreDownload.
         */
        long downloadId = -100;
        MyDownloadRequest request;
        /**
         * Set by cancelDownload and checked by the worker before each poll.
         */
        boolean toBeCanceled = false;
        /**
         * Command for PublishRunable: -1 enqueue failed, 1 started, 2 progress, 3 finished, 4
         * stalled, 5 resumed, 6 failed.
         */
        int comand;
        /**
         * Last UI stage, one of the status_ constants, replayed by resteoreRequestUI.
         */
        int status;
        /**
         * True when the worker must enqueue the URL; false for downloads restored from the system.
         */
        boolean _new;


        public MyDownloadBlock(MyDownloadRequest reqquest, boolean _new) {
            this._new = _new;
            request = reqquest;
            status = status_pending;
        }
    }

    /**
     * Worker loop that takes one entry at a time, polls it until it ends and hands each change to
     * publishRunable.
     */
    private class BackgroundRunable implements Runnable {
        /**
         * volatile so that onActivityResume and the publisher, which run on the handler's thread,
         * read the worker's latest block.
         */
        private volatile MyDownloadBlock curentDownloadBlock;
        private AlertDialog timeOutDialog;
        /**
         * Unchanged polls left before a stall is reported. It is reset to 30 when bytes move and
         * by the dialog's retry button.
         */
        private int timeOut;
        /**
         * Set when command 4 fires and cleared when the bytes change again, also after a retry.
         */
        private boolean timedOut;
        private PublishRunable publishRunable = new PublishRunable();

        public BackgroundRunable() {
        }

        @Override
        public void run() {
            while (true) {
                int loopKey;
                // The map is shared with the UI thread. An empty map ends the worker under the
                // same lock that addDownload takes, so a download added after this starts a new one.
                synchronized (MyDownloadManager.this) {
                    if (requestMap.size() == 0) {
                        downloadThread = null;
                        return;
                    }
                    // keyAt(0) is the lowest key, so downloads run in the order they were added.
                    loopKey = requestMap.keyAt(0);
                    curentDownloadBlock = requestMap.get(loopKey);
                }
                File destination = curentDownloadBlock.request.getDestination();
                if (curentDownloadBlock._new) {
                    DownloadManager.Request dwlmRequest = new DownloadManager.Request(Uri.parse(curentDownloadBlock.request.getUrl()));
                    dwlmRequest.setDestinationUri(Uri.fromFile(destination));

                    // A failed enqueue publishes -1, drops the entry and ends the worker. The next
                    // addDownload starts a new thread because this one is then TERMINATED.
                    try {
                        curentDownloadBlock.downloadId = dwlManager.enqueue(dwlmRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                        curentDownloadBlock.comand = -1;
                        removeRequest(loopKey);
                        publishRunable.publish();
                        return;

                    }
                    Log.d(TAG, "New download enqued");
                }

                // Command 1 reports the start to the request and stamps the start time used for
                // the timing report.
                curentDownloadBlock.comand = 1;
                publishRunable.publish();
                boolean conttinue = true;
                timeOut = 30;
                timedOut = false;
                // Starts at 0, so a download that never receives a byte counts down from the first
                // poll.
                long lastDownloadSize = 0;
                do {
                    if (!curentDownloadBlock.toBeCanceled) {

                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(curentDownloadBlock.downloadId);
                        Cursor cursor = dwlManager.query(query);
                        if (cursor != null && cursor.moveToFirst()) {
                            int cIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            long totalSize = cursor.getLong(cIndex);
                            cIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            long bytesDownloaded = cursor.getLong(cIndex);
                            cIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = cursor.getInt(cIndex);
                            Log.d(TAG, "key: " + loopKey + " Total: " + totalSize + "  downloaded: " + bytesDownloaded + "  status: " + status);
                            // -1 marks a total the DownloadManager does not know yet, so progress
                            // is reported only once the total is known and the file exists; for
                            // example 512000 of 2048000 bytes gives 25.
                            if (totalSize != -1 && curentDownloadBlock.request.getDestination().exists()) {
                                int progress = (int) (bytesDownloaded * 100 / totalSize);
                                Log.d(TAG, "Progress is " + progress);

                                {
                                    curentDownloadBlock.progress = progress;
                                    curentDownloadBlock.comand = 2;
                                    publishRunable.publish();
                                }
                            }
                            cursor.close();
                            // On success, command 3 sends the timing to analytics before the entry
                            // is dropped and polling stops.
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                curentDownloadBlock.comand = 3;
                                publishRunable.publish();
                                removeRequest(loopKey);
                                Log.d(TAG, "Download finished for key=" + loopKey);
                                Log.d(TAG, " ");
                                conttinue = false;
                            }
                            if (status == DownloadManager.STATUS_FAILED) {
                                curentDownloadBlock.comand = 6;
                                publishRunable.publish();
                                removeRequest(loopKey);
                                Log.w(TAG, "Download feiled for key=" + loopKey);
                                Log.d(TAG, " ");
                                conttinue = false;
                            }
                            // Each poll with no new bytes uses up one of the 30, so roughly 30
                            // one-second polls of stall trigger command 4.
                            if (lastDownloadSize == bytesDownloaded) {
                                timeOut--;
                            } else {
                                // timedOut is set only after command 4 has fired, so a change
                                // in bytes here means the transfer has resumed.
                                if (timedOut) {
                                    timedOut = false;
                                    curentDownloadBlock.comand = 5;
                                    publishRunable.publish();
                                    Log.w(TAG, "Time out restored at key=" + loopKey);
                                    Log.d(TAG, " ");
                                }
                                timeOut = 30;

                            }
                            lastDownloadSize = bytesDownloaded;
                            Log.d(TAG, "TimeOut is: " + timeOut);
                            // Dropping straight to -1 makes command 4 fire once per stall. timeOut
                            // keeps falling below 0 until bytes move or the retry button sets it
                            // back to 30.
                            if (timeOut == 0) {
                                timeOut--;
                                timedOut = true;
                                curentDownloadBlock.comand = 4;
                                publishRunable.publish();
                                Log.w(TAG, "Time out at key=" + loopKey);
                                Log.d(TAG, " ");

                            }
                        } else {

                            // No row for the id, for example after the system download was
                            // removed, so the entry is dropped without any callback.
                            Log.d(TAG, "Cursor is empty");
                            if (cursor != null) {
                                cursor.close();
                            }
                            removeRequest(loopKey);
                            conttinue = false;
                        }
                        // Sleeps one second between polls, only while the download is still being
                        // followed.
                        if (conttinue) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A cancel from cancelDownload: remove the system download and the entry.
                        // The request was already told through onCancel or onPostCancel.
                        conttinue = false;
                        dwlManager.remove(curentDownloadBlock.downloadId);
                        removeRequest(loopKey);
                        Log.i(TAG, "Download is cnaceled from doInBackround for key " + loopKey);
                    }
                } while (conttinue);
                // Cleared so that onActivityResume does not replay a dialog for a block that has
                // ended.
                curentDownloadBlock = null;
            }
        }

        /**
         * Any Throwable from dismiss is logged to Crashlytics instead of propagating to the
         * caller.
         */
        public void dismissTimeoutDialog() {
               if (timeOutDialog != null && timeOutDialog.isShowing()) {
                   try {
                       timeOutDialog.dismiss();
                   }catch (Throwable e){
                       Crashlytics.logException(e);
                   }
               }
        }

        /**
         * Runs one command on the handler's thread while the worker waits in publish().
         */
        private class PublishRunable implements Runnable {
            /**
             * Long.MIN_VALUE until a command 1 stamps the start, so command 3 sends timing only
             * after a start was seen.
             */
            private long startDownloadTime = Long.MIN_VALUE;
            public boolean dontNotify=false;

            // Posts this to the UI thread and blocks until run() has handled the command
            public synchronized void publish() {
                handler.post(this);
                try {
                    // Both methods lock this object. wait() frees the lock, so run() can take it,
                    // and call notify, only once the worker is already waiting, and the wake-up
                    // cannot be lost.
                    wait();
                } catch (Throwable e) {
                    Utils.throwError(e);
                }
            }

            /**
             * Reads the worker's current block, which the worker does not change while it is
             * blocked in publish().
             */
            @Override
            public synchronized void run() {
                switch (curentDownloadBlock.comand) {
                    case -1:
                        curentDownloadBlock.request.onFailed();
                        mustShowTimeoutDialog =false;
                        if (!uiHidden) {
                            Utils.showAlertMesage(R.string.download_manager_disabled);
                        }
                        break;
                    case 1:
                        mustShowTimeoutDialog =false;
                        startDownloadTime = new Date().getTime();
                        // Passes the lowest key, the one the worker took at the top of its loop.
                        curentDownloadBlock.request.onPreDownload(requestMap.keyAt(0));
                        curentDownloadBlock.status = MyDownloadBlock.status_initialazing;
                        break;

                    case 2:
                        curentDownloadBlock.request.onDownloading(curentDownloadBlock.progress);
                        curentDownloadBlock.status = MyDownloadBlock.status_downloading;
                        break;
                    case 3:
                        mustShowTimeoutDialog =false;
                        curentDownloadBlock.request.onPostDownload();

                        if (startDownloadTime != Long.MIN_VALUE) {
                            long elepsedTime = new Date().getTime() - startDownloadTime;
                            Log.d(TAG, "Elepsed download time is: " + elepsedTime / 1000);
                            String analyticName = curentDownloadBlock.request.getAnalyticName();
                            String analyticLabel = curentDownloadBlock.request.getUrl();
                            Map<String, String> analitycTime = MapBuilder
                                    .createTiming("download", elepsedTime, analyticName, analyticLabel)
                                    .build();
                            EasyTracker.getInstance(Utils.curentActivity).send(analitycTime);
                        }
                        break;
                    case 4:
                        // With the UI visible, a dialog offers retry or cancel, and
                        // mustShowTimeoutDialog stays set until the user answers. With the UI
                        // hidden, every download is canceled instead.
                        if (!uiHidden) {
                            mustShowTimeoutDialog =true;
                            curentDownloadBlock.request.onTimeOutReached();
                            AlertDialog.Builder adb = new AlertDialog.Builder(Utils.curentActivity);
                            adb.setMessage(R.string.server_connection_lost);
                            PopupClickListener pCkl = new PopupClickListener();
                            adb.setPositiveButton(R.string.try_again, pCkl);
                            adb.setNegativeButton(R.string.cancel_download, pCkl);
                            adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mustShowTimeoutDialog =false;
                                }
                            });
                            timeOutDialog = adb.create();
                            // Touching outside the dialog cannot dismiss it, so the user must pick
                            // a button or back out, and backing out clears the flag.
                            timeOutDialog.setCanceledOnTouchOutside(false);
                            timeOutDialog.show();
                        } else {
                            cancelAllDownloads();
                        }
                        break;
                    case 5:
                        mustShowTimeoutDialog =false;
                        curentDownloadBlock.request.onTimeOutRestored();
                        dismissTimeoutDialog();
                        break;
                    case 6:
                        mustShowTimeoutDialog =false;
                        curentDownloadBlock.request.onFailed();
                        break;
                }
                // A direct call from onActivityResume sets dontNotify; clearing it here lets the
                // next publish() get its notify.
                if (dontNotify){
                    dontNotify =false;

                }else{
                    notify();
                }


            }

            /**
             * key is read when the dialog is built, so the negative button cancels the download
             * that stalled.
             */
            private class PopupClickListener implements DialogInterface.OnClickListener {
                int key = requestMap.keyAt(0);

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mustShowTimeoutDialog =false;
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Retry gives the worker another 30 polls. timedOut stays set, so
                            // bytes that move afterwards still report command 5.
                            timeOut = 30;

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            cancelDownload(key);
                            break;
                    }
                }
            }
        }
    }

    /**
     * On its own thread, deletes the file 15 seconds later if it still exists; any exception is
     * only logged.
     */
    private class DelayedFileDeleter implements Runnable {
        File f;

        public DelayedFileDeleter(File file) {
            f = file;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(15000);
                if (f.exists()) {

                    f.delete();

                }
            } catch (Exception e) {

                Log.w(TAG, "Error on DelayedFileDeleter");
            }
        }
    }

    /**
     * Watches the given file for its deletion (DELETE_SELF; DELETE where the host reports a file's
     * deletion as a directory event). FileObserver delivers events on its own thread, so the
     * callbacks are posted to the UI handler.
     */
    private class MyFileObserver extends FileObserver {
        MyDownloadRequest req;
        boolean failed = false;

        public MyFileObserver(File path, MyDownloadRequest request) {
            super(path.getAbsolutePath(), FileObserver.DELETE | FileObserver.DELETE_SELF);
            req = request;
        }

        @Override
        public void onEvent(int event, String path) {


            // The event type is not checked, so any DELETE or DELETE_SELF event posts a callback
            // to the request.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (failed) {

                        req.onFailed();
                    } else {
                        req.onPostCancel();
                    }
                }
            };

            handler.post(r);
        }


    }
}
