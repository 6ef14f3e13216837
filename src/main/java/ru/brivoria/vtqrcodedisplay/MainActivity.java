/*
 * Full-screen display of QR codes and status images that another device sends over TCP on the same
 * Wi-Fi network. onStart reads the Wi-Fi address and starts TcpServerRunnable on a background
 * thread. That thread binds a ServerSocket to the address and the saved port, then answers one
 * framed JSON command per connection. Each command updates the views by posting work to the UI
 * thread, and the OK or error image can be cleared after a delay. onStop and the setup menu close
 * the server socket, which ends the accept loop; the setup menu then starts a new server on the
 * chosen port.
 */
package ru.brivoria.vtqrcodedisplay;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared between the UI thread and the server thread: run assigns it, while onStop and the
     * setup dialog close it and set it to null.
     */
    private ServerSocket mServerSocket = null;
    /**
     * A single runnable is reused for every server thread, so its request fields and auto-clear
     * state carry over across restarts.
     */
    private TcpServerRunnable mTcpServer = new TcpServerRunnable();
    String mIPAddr = "";
    /**
     * Default port, replaced in onStart by the saved "port" preference.
     */
    int mTcpPort = 47010;
    int mScreenOrientation;
    /**
     * Side of the QR bitmap in pixels, computed once at creation.
     */
    int mQrCodeDimen = 0;
    TextView mInfoTextView = null;
    ImageView mQrImageView = null;
    ImageView mSbpImageView = null;
    MenuItem mSetupMenuItem = null;
    SharedPreferences mPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is chosen once from the orientation. Portrait uses activity_main; any other
        // orientation uses activity_main_album with the ...A view ids. Later code checks
        // mScreenOrientation to decide whether to re-anchor the QR view.
        mScreenOrientation = getResources().getConfiguration().orientation;
        if(mScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.activity_main);
            mInfoTextView = findViewById(R.id.infoTextView);
            mQrImageView = findViewById(R.id.qrImageView);
            mSbpImageView = findViewById(R.id.sbpImageView);
        }else{
            setContentView(R.layout.activity_main_album);
            mInfoTextView = findViewById(R.id.infoTextViewA);
            mQrImageView = findViewById(R.id.qrImageViewA);
            mSbpImageView = findViewById(R.id.sbpImageViewA);
        }
        setTitle("СБП. Оплата по QR-коду");

        mQrCodeDimen = calcQrCodeDimen();
        // Stores the "port" key, which the setup dialog writes and onStart reads.
        mPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mSetupMenuItem = menu.add("Настройка");
        mSetupMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
                public boolean onMenuItemClick(@NonNull MenuItem item) {
                    // The dialog shows the current address, or a notice when there is none,
                    // together with the port; only the port is applied on OK.
                    SetupDialog sd = new SetupDialog(getSupportFragmentManager());
                    if(mIPAddr.isEmpty()){
                        sd.ipAddr =  "WiFi выключен";
                    }else {
                        sd.ipAddr =  mIPAddr;
                    }
                    sd.tcpPort =  mTcpPort;
                    sd.showDialog(new SetupDialog.DialogResultListener() {
                        @Override
                        public void onDialogResult(SetupDialog setupDialog, int result) {
                            if(result == SetupDialog.DIALOG_RESULT_OK){
                                mTcpPort = setupDialog.tcpPort;
                                SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putInt("port", mTcpPort);
                                editor.apply();
                                // Closing the old socket makes its blocked accept throw, which
                                // ends that server thread before a new one binds the new port.
                                if(mServerSocket != null){
                                    try {
                                        mServerSocket.close();
                                        mServerSocket = null;
                                    } catch (IOException e) { }
                                }
                                // The new thread binds to mIPAddr as read in the last onStart.
                                Thread t = new Thread(mTcpServer);
                                t.start();
                            }
                        }
                    });
            return false;
                }
            }
        );

        mSetupMenuItem = menu.add("О программе");
        mSetupMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(@NonNull MenuItem item) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle("VT: Магазин");
                        alert.setMessage("\nДисплей QR-кодов для СБП\n\nВерсия 1.0");
                        alert.setPositiveButton("OK", null);
                        alert.setCancelable(false);
                        alert.show();
                        return false;
                    }
                }
        );

        return true;
    }

    /**
     * In landscape, pins the QR view's start edge with a 32 margin. It goes to the parent when
     * center is true (idle screen) and to the end of the sbp image when false (content shown).
     */
    void qrImageViewACenter(boolean center) {
        ConstraintLayout pl = findViewById(R.id.parent_layout_a);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(pl);
        if(center){
            constraintSet.connect(
                    R.id.qrImageViewA, ConstraintSet.START,
                    R.id.parent_layout_a, ConstraintSet.START,  32);
        }else{
            constraintSet.connect(
                    R.id.qrImageViewA, ConstraintSet.START,
                    R.id.sbpImageViewA, ConstraintSet.END,  32);
        }
        constraintSet.applyTo(pl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Idle state: the sbp drawable is shown unscaled in the QR view and the side image is
        // hidden.
        mSbpImageView.setVisibility(View.INVISIBLE);
        mQrImageView.setScaleType(ImageView.ScaleType.CENTER);
        mQrImageView.setImageResource(R.drawable.sbp);
        if(mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE){
            qrImageViewACenter(true);
        }
        mIPAddr = CommonHelper.getWifiIPAddress(getApplicationContext());
        // With no Wi-Fi address the server is never started, and a message replaces the QR view
        // until the app is restarted.
        if(mIPAddr.isEmpty()){
            mSbpImageView.setVisibility(View.VISIBLE);
            mQrImageView.setVisibility(View.INVISIBLE);
            mInfoTextView.setText("WiFi выключен\n\nВключите WiFi и\nперезапустите\nприложение");
        }else {
            // Falls back to 47010 when no port has been saved.
            mTcpPort = mPreferences.getInt("port", 47010);
            Thread t = new Thread(mTcpServer);
            t.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing here unblocks accept in the server thread so it exits; the next onStart binds a
        // fresh socket.
        if(mServerSocket != null){
            try {
                mServerSocket.close();
                mServerSocket = null;
            } catch (IOException e) { }
        }
    }

    /**
     * Server loop running on its own thread. The cmd fields hold the current request, and the
     * auto-clear fields track delayed clears that are still pending.
     */
    private class TcpServerRunnable implements Runnable {
        /**
         * Every command resets both flags, so a newer command cancels an earlier timed clear;
         * auto_clear_seq further limits clearing to the newest timer.
         */
        boolean auto_clear_ok, auto_clear_error;
        String cmd, cmd_qr_code, cmd_text;
        int cmd_auto_clear_ms, auto_clear_seq;
        @Override
        public void run() {
            // Stays false if the socket cannot be created or bound (for example, a port outside
            // 0–65535), and the thread then ends without serving.
            boolean work = false;
            try {
                mServerSocket = new ServerSocket();
                mServerSocket.bind(new InetSocketAddress(mIPAddr, mTcpPort));
                work = true;
            } catch (IOException | IllegalArgumentException e) { }
            try {
                while (work) {
                    if (!Thread.currentThread().isInterrupted()){
                        // Blocks until a client connects; one request is read and answered per
                        // connection, and then the socket is closed.
                        Socket clientSocket = mServerSocket.accept();
                        JSONObject requestJSON = CommonHelper.readRequest(clientSocket.getInputStream());
                        // A malformed, short or timed-out request closes the connection without a
                        // reply.
                        if(requestJSON == null){clientSocket.close(); continue;}
                        try{
                            // Reset so that keys absent from this request do not keep values from
                            // the previous one.
                            cmd = ""; cmd_qr_code = ""; cmd_text = ""; cmd_auto_clear_ms = 0;
                            if(requestJSON.has("command"))cmd = requestJSON.getString("command");
                            if(requestJSON.has("qr"))cmd_qr_code = requestJSON.getString("qr");
                            if(requestJSON.has("text"))cmd_text = requestJSON.getString("text");
                            // getInt throws JSONException for a non-numeric value, which drops the
                            // request below.
                            if(requestJSON.has("auto_clear_ms"))cmd_auto_clear_ms = requestJSON.getInt("auto_clear_ms");
                        } catch (JSONException e) {clientSocket.close(); continue;}
                        // A request with no "command" key is dropped without a reply.
                        if(cmd.isEmpty()) {clientSocket.close(); continue;}
                        // Final copies for the posted runnables, because the fields may be
                        // overwritten by the next request before those runnables execute.
                        final String text = cmd_text, qr_code = cmd_qr_code;
                        if(cmd.equals("DisplayQRCode")) {
                            auto_clear_ok = false;
                            auto_clear_error = false;
                            // post runs the update on the UI thread, so the "ok" reply can go out
                            // before the screen changes.
                            mQrImageView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mInfoTextView.setText(text);
                                            QRGEncoder qrEnc = new QRGEncoder(
                                                    qr_code, null,
                                                    QRGContents.Type.TEXT, mQrCodeDimen);
                                            // Any exception from encoding or showing the bitmap is
                                            // caught. The text is then updated, but the previous
                                            // image stays.
                                            try {
                                                mQrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                mQrImageView.setImageBitmap(qrEnc.getBitmap());
                                                mSbpImageView.setVisibility(View.VISIBLE);
                                                if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                    qrImageViewACenter(false);
                                                }
                                            } catch (Exception e) { }
                                        }
                                    }
                            );
                            CommonHelper.sendResponse(clientSocket.getOutputStream(), 0, "ok");
                        }else if(cmd.equals("DisplayOkImage")) {
                            auto_clear_ok = false;
                            auto_clear_error = false;
                            mQrImageView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mInfoTextView.setText(text);
                                            mQrImageView.setScaleType(ImageView.ScaleType.CENTER);
                                            mQrImageView.setImageResource(R.drawable.ok);
                                            mSbpImageView.setVisibility(View.VISIBLE);
                                            if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                qrImageViewACenter(false);
                                            }
                                        }
                                    }
                            );
                            // Example: with auto_clear_ms 3000, auto_clear_seq rises to n. After 3
                            // s the screen clears only if no later command has reset auto_clear_ok
                            // or advanced the sequence past n.
                            if(cmd_auto_clear_ms > 0){
                                auto_clear_ok = true;
                                // Identifies this timer so that an older pending timer cannot
                                // clear a newer image.
                                final int seq = ++auto_clear_seq;
                                mQrImageView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the UI thread, because postDelayed queues it on
                                        // the view's handler.
                                        if(auto_clear_ok && seq == auto_clear_seq){
                                            clearDisplay();
                                            auto_clear_ok = false;
                                        }
                                    }
                                }, cmd_auto_clear_ms);
                            }
                            CommonHelper.sendResponse(clientSocket.getOutputStream(), 0, "ok");
                        }else if(cmd.equals("DisplayErrorImage")) {
                            auto_clear_ok = false;
                            auto_clear_error = false;
                            mQrImageView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mInfoTextView.setText(text);
                                            mQrImageView.setScaleType(ImageView.ScaleType.CENTER);
                                            mQrImageView.setImageResource(R.drawable.error);
                                            mSbpImageView.setVisibility(View.VISIBLE);
                                            if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                qrImageViewACenter(false);
                                            }
                                        }
                                    }
                            );
                            // Same timed clear as the OK image, guarded by auto_clear_error
                            // instead.
                            if(cmd_auto_clear_ms > 0){
                                auto_clear_error = true;
                                final int seq = ++auto_clear_seq;
                                mQrImageView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(auto_clear_error && seq == auto_clear_seq){
                                            clearDisplay();
                                            auto_clear_error = false;
                                        }
                                    }
                                }, cmd_auto_clear_ms);
                            }
                            CommonHelper.sendResponse(clientSocket.getOutputStream(), 0, "ok");
                        }else if(cmd.equals("ClearDisplay")){
                            // Cancels any pending timed clear before restoring the idle screen.
                            auto_clear_ok = false;
                            auto_clear_error = false;
                            mQrImageView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            clearDisplay();
                                        }
                                    }
                            );
                            CommonHelper.sendResponse(clientSocket.getOutputStream(), 0, "ok");
                        }else{
                            // Every recognised command replies 0 "ok"; anything else replies 1.
                            CommonHelper.sendResponse(clientSocket.getOutputStream(), 1, "unknown command");
                        }
                        clientSocket.close();
                    }else {
                        // Stops serving when the thread has been interrupted.
                        mServerSocket = null;
                        break;
                    }
                }
            } catch (IOException ex) {} catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Restores the idle screen. It touches views, so every caller runs it through post or
         * postDelayed on the UI thread.
         */
        void clearDisplay() {
            mInfoTextView.setText("");
            mQrImageView.setScaleType(ImageView.ScaleType.CENTER);
            mQrImageView.setImageResource(R.drawable.sbp);
            mSbpImageView.setVisibility(View.INVISIBLE);
            if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                qrImageViewACenter(true);
            }
        }
    }

    /**
     * Three quarters of the shorter screen side: a 1080×1920 screen gives 810.
     */
    public int calcQrCodeDimen(){
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        return (width >= height ? height : width) * 3 / 4;
    }
}
