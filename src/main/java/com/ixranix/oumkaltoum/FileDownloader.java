package com.ixranix.oumkaltoum;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 주어진 URL로부터 파일을 다운로드하는 서비스
 */
public class FileDownloader extends IntentService {

    /**
     * 현재 다운로드 중인 URL
     */
    private volatile String downloadUrl;

    /**
     * TIMESTAMP extra of the request being handled. 0 means none was given, and onStartCommand
     * then skips its age check.
     */
    private volatile long requestTimestamp;

    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent reads it after downloadFile returns
     * and sends CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelRequested;

    LocalBroadcastManager broadcastManager;

    /**
     * A new one is made for each download. onStartCommand and onDestroy flag it on the main thread
     * while the worker thread uses it.
     */
    volatile DownloadCallback callback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * URL의 파일을 지정된 경로에 다운로드한다 (다운로드가 시작될 때 해당한 방송을 보낸다).
     *
     * @param url 파일의 URL
     * @param dest 파일을 보관할 경로 또는 디렉터리
     * @param allowedContentTypes 요청에 사용할 Accept 헤더 값 또는 null
     * @param forbiddenContentTypes 허용되지 않는 MIME 형식들 또는 null
     * @param overwrite true일 때 파일이 존재해도 다운로드한다
     * @param originalIntent 서비스로 넘어온 원 의향
     * @return 다운로드된 파일, 실패하면 null
     */
    private File downloadFile(String url, String dest,
                              String allowedContentTypes, Collection<String> forbiddenContentTypes,
                              boolean overwrite, Intent originalIntent) {

        if (url == null || dest == null)
            return null;

        File file = new File(dest);
        if (file.isDirectory()) {
            // 대상이 디렉터리이면 파일이름을 추측하여 붙인다.
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            file = new File(file, filename);
        }
        // 덮어쓰지 않는 경우 이미 존재하는 파일을 그대로 돌려준다.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Wi-Fi lock을 만든다.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // Wifi lock설정을 시도한다.
            if ((wifiLock != null)) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                // A failed acquire is only logged. The download goes on without the lock.
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String filepath = file.getAbsolutePath();

            // 파일의 다운로드가 시작됐다는 것을 알린다.
            Intent intent = new Intent();
            intent.setAction("com.example.oumkaltoum.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The original extras go in first, so FROM_URI and TO_PATH below override keys of the
            // same name. The other broadcasts use the same order.
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", url);
            intent.putExtra("com.example.oumkaltoum.extra.TO_PATH", filepath);
            broadcastManager.sendBroadcast(intent);

            // 파일을 다운받는다.
            callback = new DownloadCallback(url, new Intent(originalIntent)); // originalIntent를 방어적으로 복사한다.
            // Blocks the worker thread until Downloader returns. Whether the result counts as
            // cancelled is decided afterwards in onHandleIntent.
            Downloader.download(url, file, allowedContentTypes, forbiddenContentTypes, callback);
            return file;

        }
        catch (IOException e) {
            e.printStackTrace();
            // 다운로드 도중에 에러가 발생되였다는 방송을 한다.
            sendErrorBroadcast(url, e.getMessage(), originalIntent);
            return null;
        }
        finally {
            // Wi-Fi lock을 푼다.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * 파일다운로드가 취소되었다는 방송을 로컬 방송으로 발송한다.
     * @param url 다운로드한 파일의 URL
     * @param originalIntent 서비스에 넘어온 원 의향
     */
    private void sendCancelledBroadcast(String url, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.oumkaltoum.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 파일을 다운로드하는 도중에 에러가 발생되였다는 방송을 로컬 방송으로 발송한다.
     *
     * @param url 다운로드한 파일의 URL
     * @param message 에러통보문에 들어갈 텍스트
     * @param originalIntent 서비스에 넘어온 원 의향
     */
    private void sendErrorBroadcast(String url, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.oumkaltoum.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", url);
        intent.putExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes the next onProgress call return true.
        cancelRequested = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has already been handled in onStartCommand.
        if ("com.example.oumkaltoum.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        downloadUrl = intent.getStringExtra("com.example.oumkaltoum.extra.FROM_URI");
        // 0 when the extra is missing.
        requestTimestamp = intent.getLongExtra("com.example.oumkaltoum.extra.TIMESTAMP", 0L);
        String dest =  intent.getStringExtra("com.example.oumkaltoum.extra.TO_PATH");
        String allowedContentTypes =  intent.getStringExtra("com.example.oumkaltoum.extra.ACCEPT_HEADER");
        ArrayList<String> forbiddenContentTypes =  intent.getStringArrayListExtra("com.example.oumkaltoum.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrites unless the caller sends false.
        boolean overwrite = intent.getBooleanExtra("com.example.oumkaltoum.extra.OVERWRITE", true);

        if (downloadUrl == null || dest == null) {
            sendErrorBroadcast(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(downloadUrl, dest, allowedContentTypes, forbiddenContentTypes, overwrite, intent);

        // 다운로드가 취소되었으면 취소 방송을 보낸다.
        if (cancelRequested) {
            sendCancelledBroadcast(downloadUrl, intent);
            return;
        }

        // A null file here only follows an IOException, which has already sent ERROR.
        if (file != null) {
            String url = downloadUrl;
            String filepath = file.getAbsolutePath();

            Intent newIntent = new Intent();
            newIntent.setAction("com.example.oumkaltoum.FileDownloader.broadcast.DOWNLOADED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                newIntent.putExtras(intent.getExtras());
            newIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", url);
            newIntent.putExtra("com.example.oumkaltoum.extra.TO_PATH", filepath);
            broadcastManager.sendBroadcast(newIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread, so a cancel reaches the flags while onHandleIntent is still
            // blocked in the download.
            String action = intent.getAction();  // 어떤 동작의 수행이 요청되였는가?
            if (action != null) switch (action) {
                case "com.example.oumkaltoum.FileDownloader.action.CANCEL":
                    // 파일다운로드를 중지한다.
                    String url = intent.getStringExtra("com.example.oumkaltoum.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.example.oumkaltoum.extra.TIMESTAMP", 0L);
                    boolean depNewerThanCurDownload = true;
                    // A cancel stamped 100 does not stop a download requested at 200. If either
                    // stamp is 0, the check is skipped.
                    if (timestamp != 0L && requestTimestamp != 0L && timestamp < requestTimestamp)
                        depNewerThanCurDownload = false;

                    // && binds tighter than ||. A null URL cancels whatever is running. Otherwise
                    // the URL must be non-empty, equal downloadUrl and pass the age check.
                    if (url == null || url.length() > 0 && url.equals(downloadUrl) && depNewerThanCurDownload) {
                        cancelRequested = true;
                        if (callback != null)
                            callback.cancelled = true;

                        // 다운로드가 취소되었다는 방송을 한다.
                        sendCancelledBroadcast(downloadUrl, intent);

                        // 서비스를 멈춘다.
                        stopSelf();
                    }
                    break;
            }
        }

        // Every intent, a cancel included, is still passed to super.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 다운로드 진행상황을 받는 리스너
     */
    private final class DownloadCallback implements Downloader.DownloadListener {

        /**
         * 파일 다운로드작업을 호출한 의향을 보관한다.
         */
        private Intent intent;

        /**
         * 다운받은 파일의 URL
         */
        private String url;

        /**
         * 다운받을 파일의 전체 바이트수
         */
        private long totalBytes;

        /**
         * 이 플래그가 설정되면 파일다운로드를 중지하여야 한다.
         */
        volatile boolean cancelled;

        /**
         * 리스너를 만든다.
         * @param url 다운로드한 파일의 URL
         * @param intent 파일다운로드작업을 호출한 의향
         */
        DownloadCallback(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long value) {
            totalBytes = value;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, but at least 2 MiB. A total of 100,000,000 gives 5,000,000, while
            // 10,000,000 or an unknown 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long doneBytes) {
            // No PROGRESS broadcast goes out once cancelled. The flag itself is returned, so true
            // means stop.
            if (!cancelled) {
                // 파일이 다운로드되고 있다는 의미의 방송을 보낸다.
                FileDownloader downloader = FileDownloader.this;
                String currentUrl = url;
                long total = totalBytes;
                Intent originalIntent = intent;
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.example.oumkaltoum.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    progressIntent.putExtras(originalIntent.getExtras());
                progressIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", currentUrl);
                progressIntent.putExtra("com.example.oumkaltoum.extra.PROGRESS_BYTES", doneBytes);
                // Whatever setTotalBytes last received, or 0 if it was never called.
                progressIntent.putExtra("com.example.oumkaltoum.extra.TOTAL_BYTES", total);
                downloader.broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

    }

}
