/*
 * Runs a sequence of tag write-and-read-back tests against two mesh targets and shows the progress
 * as a coloured list in a WebView. executeTests builds twenty TagTest cases, and a Handler runs
 * them one at a time. mNextTest starts the case at mCurrentTest, which queues its commands through
 * the CommandQueueService and arms a timeout. MeshMessage events from the event bus go to that
 * case's onResult. A case ends through finish, when every target has answered or when mTestTimeout
 * fires, and finish advances mCurrentTest and schedules mNextTest. The queue service and the bus
 * registration are set up in onStart and released in onStop.
 */
package com.dalvinix.homebrite.uil.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.app.CommandQueueService;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.bll.colleagues.MeshCommands;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.Logger;
import unnamed.EventBus;
import unnamed.MeshControllerEvent;
import unnamed.MeshMessage;

public class TestActivity extends Activity {

    public static final String TAG = TestActivity.class.getSimpleName();

    WebView mWebView;

    Button mButton;

    CommandQueueService mCommandQueueService;

    /**
     * Colour for the next TagTest built; executeTests refreshes it just before each constructor
     * call, because the constructor reads it.
     */
    byte[] mRandomColor;

    /**
     * Created in onCreate, so test starts, timeouts and next-test steps all run on that thread's
     * looper.
     */
    Handler mHandler;

    public static final boolean TEST = false;

    public TestActivity() {
        super();
    }

    /**
     * mCurrentTest indexes this list; executeTests resets it to 0, only finish advances it, and a
     * value equal to mTests.size() means the run is over.
     */
    ArrayList<TestCase> mTests = new ArrayList<>();
    int mCurrentTest = 0;

    /**
     * state is 0 before start, 1 while running, and verify sets it to 3 on pass or 4 on fail;
     * results gets one entry per answered target.
     */
    abstract class TestCase {
        protected int state = 0;
        public ArrayList<String> results = new ArrayList<>();

        private TestCase() {}

        public abstract void begin();
        public abstract void onResult(MeshMessage result);
        public abstract void verify();

        /**
         * begin queues the work before the timeout is armed; removing any pending timeout first
         * keeps one left from an earlier case from ending this one early.
         */
        public final void start() {
            state = 1;
            begin();
            mHandler.removeCallbacks(mTestTimeout);
            mHandler.postDelayed(mTestTimeout, 90000);
        }

        /**
         * Reached from onResult, from the timeout and from onStop; the next case starts 500 ms
         * later through mNextTest, or the button is re-enabled if none remain.
         */
        public final void finish() {
            verify();
            mCurrentTest++;
            mHandler.postDelayed(mNextTest, 500);
        }
    }

    class TagTest extends TestCase {

        /**
         * One tag name per target, in the order of the targets array; verify compares it with
         * results by list equality, so answers count only in that order.
         */
        ArrayList<String> expectedData = new ArrayList<>();

        @Override
        public String toString() {
            return "TagTest{" +
                    "mExpectedReturnData=" + expectedData +
                    ", mReturnData=" + results +
                    ", mBulkDataHolder=" + bulkData +
                    ", requests=" + requests +
                    '}';
        }

        MeshCommands.BulkDataHolder bulkData;

        ArrayList<MeshCommands.CommandHolder> requests = new ArrayList<>();

        public TagTest(int[] targets, int tagId, String tagName) {
            super();
            // The tag payload is built from the name's hash, the name, a fixed byte and the
            // current random colour; saveCmd carries the tag id.
            byte[] tagData = MeshCommands.buildTagData(tagName.hashCode(), tagName, (byte) -28, mRandomColor[0], mRandomColor[1], mRandomColor[2]);
            byte[] saveCmd = MeshCommands.buildTagRequest(tagId, 0);

            // A single bulk command addressed to every target carries tagData together with the
            // save request, and the per-target status requests below read it back.
            MeshCommands.CommandHolder bulkCmd = new MeshCommands.CommandHolder(0, targets, saveCmd, true, false);
            bulkData = new MeshCommands.BulkDataHolder(0, tagData, new MeshCommands.CommandHolder[]{ bulkCmd });
            // Status request sequence numbers start at 3 and step by 10 per target: with the two
            // targets of executeTests the first uses 3 and the second 13.
            int seq = 3;

            for (int t : targets)
            {
                byte[] request = MeshCommands.buildTagStatusRequest(tagId, seq);

                MeshCommands.CommandHolder reqCmd = new MeshCommands.CommandHolder(t, request, false, true);
                requests.add(reqCmd);

                expectedData.add(tagName);
                seq += 10;
            }
        }

        @Override
        public void begin() {
            // The bulk write is queued ahead of the per-target reads, so each read follows it in
            // the queue.
            mCommandQueueService.queCommand(bulkData);
            mCommandQueueService.queCommands(requests);
            log(String.format("\nStarting tag test: %d \nExpected returned data: %s", mCurrentTest, expectedData));
        }

        @Override
        public void onResult(MeshMessage result) {
            switch (result.targetId)
            {
                // A message with targetId 213 is logged as sent and then gets the same handling as
                // 215.
                case 213:
                    log(String.format("MESSAGE_DATA_SENT for target: %d - %s = %s", result.length, result.holder, (result.data != null) ? MeshCommands.toBracketedHex(result.data) : ""));
                    // falls through
                case 215:
                    // An incomplete transfer re-queues the status request of the next unanswered
                    // target, found by using results.size() as its index, and rearms the 90 s
                    // timeout. Example: after the first target has answered, results.size() is 1,
                    // so requests.get(1) is sent again.
                    if (!result.holder.isComplete()) {
                        mCommandQueueService.queCommand(requests.get(results.size()));
                        mHandler.removeCallbacks(mTestTimeout);
                        mHandler.postDelayed(mTestTimeout, 90000);
                        log(String.format("Data mismatch from %d ! Expected %d bytes, received: %d", result.length, 48, result.holder.bulkData.length));
                    }
                    else {
                        // Only a 48-byte payload is decoded; the name comes back through the
                        // StringBuilder and the target id through the AtomicInteger. Any other
                        // length adds null, which still counts toward completion but makes verify
                        // fail.
                        if (result.holder.bulkData.length == 48) {
                            StringBuilder name = new StringBuilder();
                            AtomicInteger tgtId = new AtomicInteger(0);

                            byte[] tagData = MeshCommands.decodeReceivedTagData(result.holder.bulkData, name, tgtId);
                            int[] lightData = MeshCommands.decodeDeviceInfo(tagData);
                            Logger.info(TAG, "SUCCESS: Received tag/bulb info for target: %d - %s, %s - %s", result.length, name, Arrays.toString(lightData), MeshCommands.colorToHex(lightData[2]));
                            String msg = String.format("Received tag name from %d is: %s", result.length, name.toString());
                            log(msg);
                            results.add(name.toString());
                        } else {
                            log(String.format("Data mismatch from %d ! Expected %d bytes, received: %d", result.length, 48, result.holder.bulkData.length));
                            results.add(null);
                        }

                        // Once there is one result per target the case finishes and its timeout is
                        // cancelled; the next case arms its own when mNextTest starts it.
                        if (expectedData.size() == results.size()) {
                            finish();
                            mHandler.removeCallbacks(mTestTimeout);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void verify() {
            // ArrayList equality compares entry by entry in order, and a null entry never equals a
            // name.
            if (results.equals(expectedData))
            {
                state = 3;
                log("PASS!");
            }
            else {
                state = 4;
                log("FAIL!");
            }
            log("Tag Test Finished");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        mWebView = (WebView) findViewById(R.id.test_output);
        // The page starts with an empty list with id log that log appends to; JavaScript is
        // enabled so those appending scripts run.
        mWebView.loadData("<html><body style=\"background:white\"><ul id=\"log\"></ul></body></html>", "text/html", "UTF-8");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mButton = (Button) findViewById(R.id.test_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                executeTests();
            }
        });

        mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The queue service and the bus registration must be in place before executeTests, since
        // the cases queue commands here and get their answers through the bus.
        mCommandQueueService = DeviceController.getInstance().getQueueService();
        EventBus.getBus().register(this);

        executeTests();
    }

    Runnable mNextTest = new Runnable() {
        @Override
        public void run() {
            // When no cases remain, the button that executeTests disabled is enabled again.
            if (mCurrentTest < mTests.size())
                mTests.get(mCurrentTest).start();
            else
                mButton.setEnabled(true);
        }
    };

    Runnable mTestTimeout = new Runnable() {
        @Override
        public void run() {
            // Ends the current case with whatever results it has, so verify fails unless every
            // answer arrived.
            mTests.get(mCurrentTest).finish();
        }
    };

    @Subscribe
    public void onReceivedTestData(MeshMessage event)
    {
       // Events are ignored when no case is running, such as after the last case or after onStop
       // cleared the list.
       if (mTests != null && mTests.size() > mCurrentTest) {
           TestCase test = mTests.get(mCurrentTest);
           test.onResult(event);
       }
    }

    @Subscribe
    public void onMeshEvent(MeshControllerEvent event)
    {
        switch (event.status) {
            // Status 51, logged as a connection, replaces the timeout with a shorter 30 s one, but
            // only while a case remains.
            case 51:
                mHandler.removeCallbacks(mTestTimeout);
                if (mCurrentTest < mTests.size())
                    mHandler.postDelayed(mTestTimeout, 30000);
                log("Connected! Restarting timeout");
                break;
            // Status 52, logged as a disconnection, stops the timeout and drops the current case's
            // partial results, so its answers are collected again from the start.
            case 52:
                mHandler.removeCallbacks(mTestTimeout);
                log("Disconnected! Pausing timeout");
                if (mCurrentTest < mTests.size())
                    mTests.get(mCurrentTest).results.clear();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Finishing the running case verifies and logs it; finish also posts mNextTest, which the
        // removeCallbacks below cancels, and the cleared list makes any later event a no-op.
        if (mCurrentTest < mTests.size())
            mTests.get(mCurrentTest).finish();
        mTests.clear();

        mHandler.removeCallbacks(mNextTest);
        mHandler.removeCallbacks(mTestTimeout);
        EventBus.getBus().unregister(this);
    }

    public void executeJavascript(final String jsStringLiteral, final ValueCallback<String> callback) {
        // From KitKat on, evaluateJavascript is used and its result reaches callback only when one
        // was given; older versions post a javascript: URL load to the WebView instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(jsStringLiteral, new ValueCallback() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onReceiveValue(Object o) {
                    handleResult((String) o);
                }

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void handleResult(String o) {
                    if (callback != null) {
                        Logger.debug(TAG, String.format("Received value from javascript: %s", o));
                        callback.onReceiveValue(o);
                        // Scrolling to twice the content height keeps the newest log entry in
                        // view.
                        mWebView.scrollTo(0, mWebView.getContentHeight() * 2);
                    }
                }
            });
        } else {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + jsStringLiteral.trim());
                    mWebView.scrollTo(0, mWebView.getContentHeight() * 2);
                }
            });
        }
        mWebView.scrollTo(0, mWebView.getContentHeight() * 2);
    }

    public void clearLog()
    {
        // Empties the on-page list; the guard makes it a no-op before the page has the element.
        final String log = "if (document.getElementById('log')) { document.getElementById('log').innerHTML = ''; }";
        executeJavascript(log, null);
    }

    public void log(String str)
    {
        if (str != null) {
            // Newlines become spaces so the generated script stays on one line; the colour is
            // green for text containing PASS, orange-red for FAIL and dark grey otherwise.
            String msg = str.replace("\n", " ");
            final String col = (-1 != msg.indexOf("PASS")) ? "#090" : (-1 != msg.indexOf("FAIL")) ? "#FF4500" : "#333";
            // escape the text for the HTML list item and the surrounding JavaScript string literal
            final String safe = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\\", "\\\\").replace("\r", " ").replaceAll("'", "&#39;");
            // Appends one coloured list item; the unescaped message also goes to the debug log
            // below.
            final String log = String.format("if (document.getElementById('log')) { document.getElementById('log').innerHTML += '<li style=\"color:%s\">%s</li>'; }", col, safe);
            executeJavascript(log, null);

            Logger.debug(TAG, msg);
        }
    }

    /**
     * Returns three bytes; each cast keeps the low 8 bits of its int, and the first value is drawn
     * from 0 to 254.
     */
    public byte[] randomColor()
    {
        Random rnd = new Random();
        byte r, g, b;
        r = (byte)rnd.nextInt(0xFF);
        g = (byte)rnd.nextInt();
        b = (byte)rnd.nextInt();

        return new byte[] { r, g, b};
    }

    /**
     * Resets the log, disables the button until the run ends, and replaces any previous cases with
     * a new set.
     */
    public void executeTests()
    {
        clearLog();
        mButton.setEnabled(false);
        mTests.clear();
        mCurrentTest = 0;
        int[] targets = { 0x8001, 0x8002 };

        // Each case's tag name is picked at random from this resource array, so names can repeat
        // across cases.
        String[] names = getResources().getStringArray(R.array.tag_suggestions_list);

        // Builds twenty cases with tag ids 0 to 19, each with its own random colour.
        for (int i = 0; i < 20; i++) {
            mRandomColor = randomColor();
            final String name = names[(int) (Math.random() * names.length)];
            TestCase tagTest = new TagTest(targets, i, name);
            mTests.add(tagTest);
        }

        int n = mTests.size();
        // The first case starts 2 s later through mNextTest, which then chains the rest.
        mHandler.postDelayed(mNextTest, 2000);
    }
}
