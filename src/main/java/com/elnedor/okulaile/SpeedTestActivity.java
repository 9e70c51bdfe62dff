/*
 * Measures download speed on demand. The Run button toggles between starting a download of a fixed
 * file through SpeedTestSocket and force-stopping it. Listener callbacks pass the byte rate to
 * SetResultText, or the message to SetErrorText; both switch to the UI thread and update the rate
 * text, the result description and the status icon. _testRuning tracks the toggle state, and the
 * button's tag keeps its original label so the stop, completion and error paths can restore it.
 */
package com.elnedor.okulaile;

import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

public class SpeedTestActivity extends BaseActionBarActivity {

    ContentLoadingProgressBar _progressBar;
    SpeedTestSocket _speedTestSocket;
    Button _runButton;
    TextView _textPercent;
    /**
     * True from a start tap until a stop tap, completion or error; the click handler reads it to
     * choose between starting and stopping.
     */
    boolean _testRuning = false;
    TextView _resultDescription;
    ImageView _success;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);

        // Permits all operations on the main thread under StrictMode, so network or disk work
        // there is not flagged as a policy violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        _speedTestSocket = new SpeedTestSocket();
        _progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar);
        // Hidden at first; it is shown only while a test runs.
        _progressBar.hide();
        _textPercent = (TextView) findViewById(R.id.text_percent);

        _resultDescription = (TextView)findViewById(R.id.result_description);
        _success = (ImageView)findViewById(R.id.success);

        _runButton=(Button)findViewById(R.id.run_test);
        _runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (_testRuning)
                {
                    // Stopping returns the screen to idle: the label comes back from the tag, the
                    // rate text is hidden and the description is cleared.
                    _speedTestSocket.forceStopTask();
                    _progressBar.hide();
                    _success.setVisibility(View.GONE);
                    _testRuning = false;
                    _runButton.setText(_runButton.getTag().toString());
                    _textPercent.setVisibility(View.GONE);
                    _resultDescription.setText("");
                }
                else
                {
                    _progressBar.show();
                    _success.setVisibility(View.GONE);
                    _testRuning = true;
                    // The current label is saved in the tag before it is replaced; the stop,
                    // completion and error paths read it back from there.
                    _runButton.setTag(_runButton.getText());
                    _runButton.setText("Testi Durdur!");
                    _textPercent.setVisibility(View.VISIBLE);
                    _resultDescription.setText("");
                    RunTest();
                }
            }
        });
    }

    private void RunTest()
    {
        /**
         * Add a listener to wait for the download to finish
         */
        _speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {

            @Override
            public void onCompletion(SpeedTestReport report) {
                // called when download is finished
                Log.v("speedtest", "[COMPLETED] rate in octet/s : " + report.getTransferRateOctet());
                Log.v("speedtest", "[COMPLETED] rate in bit/s   : " + report.getTransferRateBit());
                // The byte rate is cut to a long here, as the parameter name bytesPerSec says.
                SetResultText(report.getTransferRateOctet().longValue(), true);
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                // called when a download error occurs
                SetErrorText(errorMessage);
            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                // called to notify download progress
                Log.v("speedtest", "[PROGRESS] progress : " + percent + "%");
                Log.v("speedtest", "[PROGRESS] rate in octet/s : " + report.getTransferRateOctet());
                Log.v("speedtest", "[PROGRESS] rate in bit/s   : " + report.getTransferRateBit());

                // Progress updates refresh only the rate text. complete=false keeps the running
                // state and leaves the icon hidden.
                SetResultText(report.getTransferRateOctet().longValue(), false);
            }

            @Override
            public void onInterruption() {

            }
        });
        _speedTestSocket.startDownload("http://updates.sample-vendor.example/speedtest_5mb.zip");
    }

    /**
     * Runs on the UI thread because listener callbacks may arrive from the socket's worker thread.
     * When complete is true, it also returns the screen to idle and shows the description.
     */
    private void SetResultText(final long bytesPerSec, final boolean complete)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CalculatedRateTextResult calculatedRateTextResult = CalculateRateText(bytesPerSec);
                _textPercent.setText(calculatedRateTextResult.ResultText);
                if (complete)
                {
                    _progressBar.hide();
                    _success.setVisibility(View.VISIBLE);
                    _testRuning = false;
                    _runButton.setText(_runButton.getTag().toString());
                    _resultDescription.setText(calculatedRateTextResult.ResultDescription);
                }
            }
        });
    }

    private void SetErrorText(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressBar.hide();
                // The icon is shown on error too, with whichever image the last rate calculation
                // set.
                _success.setVisibility(View.VISIBLE);
                _testRuning = false;
                _runButton.setText(_runButton.getTag().toString());
                _resultDescription.setText("Oops, bir hata oluştu, lütfen tekrar deneyin. Hata detayı:"+errorMessage);
            }
        });
    }

    /**
     * Picks a unit and a message from the byte rate: the raw byte rate below 500 KB/s, KB below 1
     * MB/s, MB otherwise, with a better message above 6 MB/s. It also sets the icon image, so it
     * must run on the UI thread, as it does from SetResultText.
     */
    private CalculatedRateTextResult CalculateRateText(long b)
    {
        // b / 1024 is integer division done before the float conversion. So 600000 gives kb 585.0
        // rather than 585.94, and mb is about 0.57, which lands in the KBps branch as "585.00
        // KBps".
        float kb = (b / 1024);
        float mb = kb / 1024f;
        CalculatedRateTextResult result = new CalculatedRateTextResult();
        if (kb < 500)
        {
            // Below 500 KB/s the raw byte rate is shown; for example, 400000 gives kb 390 and the
            // text "400000 Bps".
            result.ResultText = b + " Bps";
            result.ResultDescription = "İnternet hızınız çok yavaş. Bu durum çeşitli problemlere sebep olur.";
            _success.setImageResource(R.drawable.checked_red);
        }
        else if(mb < 1f)
        {
            // %.2f follows the device's default locale, so the decimal separator may come out as a
            // comma.
            result.ResultText = String.format("%.2f KBps", kb);
            result.ResultDescription = "İnternet hızınız beklenenden daha yavaş. Bu durum uygulamayı düzgün kullanamamanıza sebep olabilir.";
            _success.setImageResource(R.drawable.checked_red);
        }
        else
        {
            // For example, 7340032 gives kb 7168 and mb 7.00, so the text is "7.00 MBps", and
            // since that is above 6 the better description is used.
            result.ResultText = String.format("%.2f MBps", mb);
            _success.setImageResource(R.drawable.checked_green);
            result.ResultDescription = "İnternet hızınız normal görünüyor.";
            if(mb > 6f)
            {
                result.ResultDescription = "İnternet hızınız iyi görünüyor.";
            }
        }
        return result;
    }

    /**
     * Holds the two strings that CalculateRateText returns: the short rate text and the longer
     * assessment.
     */
    private class CalculatedRateTextResult
    {
        public String ResultText;
        public String ResultDescription;
    }
}
