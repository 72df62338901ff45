/*
 * Downloads one file over HTTP into a local directory while showing a progress dialog, using
 * AsyncTask's thread hand-off. The execute arguments are the URL, the target directory, the file
 * name, and an optional different save name. onPreExecute builds the dialog on the UI thread, and
 * doInBackground streams the body in 4096-byte chunks while publishing percentages as strings.
 * onProgressUpdate shows each percentage, and onPostExecute either enables the OK button, which
 * opens the file, or dismisses the dialog with a toast. The result is the status code as a string,
 * and every failure path returns "404".
 */
package com.dranonia.tongpro.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranonia.tongpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class FileDownloadTask extends AsyncTask<String, String, String> {
    /**
     * Used to build the dialog, to resolve colors, and to open the downloaded file or show a
     * toast.
     */
    private Context context;

    /**
     * Created in onPreExecute; the later UI-thread callbacks and button handlers all reach it
     * through this field.
     */
    private Dialog progressDialog;
    private ProgressBar progressBar = null;
    private TextView progressText = null;
    private Button cancelButton = null;
    private Button okButton = null;
    private String downloadUrl;
    private String savePath;
    private String fileName;
    private String saveName;
    /**
     * Holds the full path of the written file; it is set only when the server answers 200.
     */
    private String downloadedPath = "";

    public FileDownloadTask(Context context){
        super();
        this.context = context;
    }

    /**
     * Expects data[0] to be the URL, data[1] the directory, and data[2] the file name, which is
     * used for the MIME type and as the default save name; data[3] is an optional save name. With
     * fewer than three arguments, the logging lines throw ArrayIndexOutOfBoundsException, which
     * the final catch turns into "404".
     */
    @Override
    protected String doInBackground(String... data) {
        try {
            int count;
            long totalCount = 0;

            Logger.logLongDebug("DownloadFileAsync2", "Download2 data 1 = " + data[0]);
            Logger.logLongDebug("DownloadFileAsync2", "Download2 data 2 = " + data[1]);
            Logger.logLongDebug("DownloadFileAsync2", "Download2 data 3 = " + data[2]);

            downloadUrl = data[0];
            savePath = data[1];
            fileName = data[2];
            saveName = fileName;

            if(data.length > 3){
                Logger.logLongDebug("DownloadFileAsync2", "Download2 data 4 = " + data[3]);
                saveName = data[3];
            }

            Logger.logLongDebug("DownloadFileAsync2", "Download Path : " + savePath);

            //디렉토리 없으면 생성! 있으면 통과!
            File file = new File(savePath);
            if (!file.isDirectory()) {
                // mkdirs also creates any missing parent directories.
                file.mkdirs();
            }

            Thread.sleep(100);
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            //소스에 Content-Type 추가
            connection.setRequestProperty("Content-Type", FileOpener.getMimeType(fileName));

            // getResponseCode sends the request. The header values read after it come from the
            // same response and are only logged.
            int checkResCode = connection.getResponseCode();
            String checkType = connection.getHeaderField("Content-Disposition");
            String checkType2 = connection.getContentType();
            int checkResLeng = connection.getContentLength();
            URL checkURL = connection.getURL();
            String checkEncode = connection.getContentEncoding();
            String checkResMsg = connection.getResponseMessage();

            Map<String, List<String>> testMap = connection.getHeaderFields();

            Logger.logLongDebug("DownloadFileAsync2", "checkurl = " + checkURL);
            Logger.logLongDebug("DownloadFileAsync2", "checkEncode = " + checkEncode);
            Logger.logLongDebug("DownloadFileAsync2", "checkResMsg = " + checkResMsg + "/"+ checkResCode);

            Logger.logLongDebug("DownloadFileAsync2", "testMap = " + testMap.entrySet());

            Logger.logLongDebug("DownloadFileAsync2", "Content-Type = " + checkType2);
            Logger.logLongDebug("DownloadFileAsync2", "Content-Disposition = " + checkType);
            Logger.logLongDebug("DownloadFileAsync2", "Content-Length = " + checkResLeng);

            Logger.logLongDebug("DownloadFileAsync2", "download_fileName = " + fileName);
            Logger.logLongDebug("DownloadFileAsync2", "download_saveName = " + saveName);

            // Only status 200 writes a file; every other status returns "404" regardless of the
            // actual code.
            if (checkResCode == HttpURLConnection.HTTP_OK) {
                // opens an input stream.
                InputStream input = connection.getInputStream();

                downloadedPath = savePath + File.separator + saveName;
                FileOutputStream output = new FileOutputStream(downloadedPath);

                byte buffer[] = new byte[4096];
                while ((count = input.read(buffer)) != -1) {
                    totalCount += count;
                    // The percentage is bytes received so far times 100 divided by Content-Length;
                    // for example, 4096 of 16384 bytes gives 25. It is published as a string
                    // because the task's progress type is String.
                    int percent = (int)((totalCount * 100) / checkResLeng);
                    String txt = "" + percent;
                    publishProgress(txt);
                    output.write(buffer, 0, count);
                }
                output.close();
                input.close();
                Logger.logLongDebug("DownloadFileAsync2", "File downloaded");

                connection.disconnect();
                // Returns "200", the only value onPostExecute treats as success.
                return "" + checkResCode;
            }else{
                Logger.logError("No file to download. Server replied HTTP code: " + checkResCode);

                connection.disconnect();
                return "" + 404;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            return "" + 404;
        } catch (Exception e) {
            e.printStackTrace();
            return "" + 404;
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog is visible before any bytes
     * arrive. OK starts disabled so the file cannot be opened before the download finishes.
     */
    @Override
    protected void onPreExecute() {
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.alert_download_progressbar);
        progressBar = progressDialog.findViewById(R.id.progressBar);
        progressText = progressDialog.findViewById(R.id.txtProgress);
        LinearLayout btnWrap = progressDialog.findViewById(R.id.btnWrap);
        cancelButton = progressDialog.findViewById(R.id.btnCancel);
        okButton = progressDialog.findViewById(R.id.btnOk);

        int intColor = DeviceUtils.getColorCompat(context, R.color.colorBaseTheme);
        progressBar.getProgressDrawable() .setColorFilter(intColor, android.graphics.PorterDuff.Mode.SRC_IN);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; it does not call cancel() on this task, so the
                // download keeps running.
                progressDialog.dismiss();
            }
        });

        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens savePath/saveName, the same path that doInBackground wrote to.
                FileOpener.openFile(context, savePath, saveName);
                progressDialog.dismiss();
            }
        });

        progressDialog.show();//대화창 표시하기.
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... total) {
        // total[0] is the percentage string from doInBackground, parsed back to an int for the
        // bar, whose maximum is fixed at 100.
        progressText.setText("파일 다운로드 " + total[0] +"%");
        progressBar.setMax(100);
        progressBar.setProgress(Integer.parseInt(total[0]));//퍼센티지로 현재눈금설정
    }

    /**
     * On "200", the dialog stays open with OK enabled until the user picks a button. Any other
     * result closes it and shows a toast.
     */
    @Override
    protected void onPostExecute(String result) {
        Logger.logLongDebug("DownloadFileAsync2", "onPostExecute : " + result);

        if(result.equals("200")){
            okButton.setEnabled(true);
        }
        else {
            okButton.setEnabled(false);
            progressDialog.dismiss();//대화창을 취소함.
            AlertUtil.showShortToast(context, "파일 정보가 잘못되었습니다.");
        }
    }
}
