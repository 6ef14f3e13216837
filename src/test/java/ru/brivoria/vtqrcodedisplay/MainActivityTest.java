package ru.brivoria.vtqrcodedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The answer the tests expect for each known command.
     */
    private static final String OK = "{\"result\":0,\"description\":\"ok\"}";
    private static final String CLEAR = "{\"command\":\"ClearDisplay\"}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * With wifi false no address is faked, so the activity starts as with WiFi off and binds no
     * server.
     */
    private void start(boolean wifi) throws Exception {
        if (wifi) {
            DisplayLauncher.setWifiAddress("127.0.0.1");
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        // Drops the crash catcher one test installs, so it cannot swallow exceptions in later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Runs main-looper tasks due within ms of simulated time; with 0 only those already due run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The server binds on its own thread after setup, so refused connections are retried every 20
     * ms, 251 attempts in all over about 5 seconds, before the last ConnectException is rethrown.
     */
    private static Socket connect(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (tries == 250) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /** Sends a command once the server has bound, idles the main looper; the answer, or null for none. */
    private static String send(int port, String json) throws Exception {
        try (Socket socket = connect(port)) {
            // A one-second read timeout makes a request the server never answers return null
            // instead of hanging the test.
            socket.setSoTimeout(1000);
            CommonHelper.writeBytes(socket.getOutputStream(), json.getBytes(StandardCharsets.UTF_8));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The answer comes back framed like the request: readInt takes the big-endian
            // four-byte length, then exactly that many UTF-8 bytes follow.
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);
            return new String(answer, StandardCharsets.UTF_8);
        } catch (SocketTimeoutException | EOFException e) {
            return null;
        } finally {
            // Idling in finally, even when nothing came back, applies the UI work the server
            // posted before the caller checks views.
            idle(0);
        }
    }

    private String text() {
        return activity.mInfoTextView.getText().toString();
    }

    private int shownImage() {
        // Robolectric records which drawable resource an image was created from, which tells the
        // SBP, OK and error images apart.
        return shadowOf(activity.mQrImageView.getDrawable()).getCreatedFromResId();
    }

    /**
     * A fresh menu is filled by the activity's own onCreateOptionsMenu, so index follows the order
     * it adds items: 0 opens setup and 1 the about box in these tests.
     */
    private void clickMenu(int index) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(index)).click();
        idle(0);
    }

    private Dialog openSetup() {
        clickMenu(0);
        return ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SetupDialogFragment")).getDialog();
    }

    private int savedPort() {
        // The default -1 marks a port that was never saved, as checked after Cancel.
        return activity.getSharedPreferences("preferences", 0).getInt("port", -1);
    }

    @Test
    public void startShowsSbpImageAndServesOnDefaultPort() throws Exception {
        start(true);
        assertEquals("СБП. Оплата по QR-коду", activity.getTitle().toString());
        assertEquals(R.drawable.sbp, shownImage());
        // When idle, the QR view holds the SBP drawable and the separate SBP logo stays hidden; a
        // shown code makes the logo visible.
        assertEquals(View.INVISIBLE, activity.mSbpImageView.getVisibility());
        assertEquals(OK, send(47010, CLEAR));
    }

    @Test
    public void startWithoutWifiShowsMessageAndServesNothing() throws Exception {
        start(false);
        assertTrue(text().startsWith("WiFi выключен"));
        // The pause gives any server thread time to bind, so a refused connection really means
        // nothing listens.
        Thread.sleep(200);
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 47010));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeMovesQrViewBesideSbpImageWhileShowing() throws Exception {
        start(true);
        assertSame(activity.findViewById(R.id.qrImageViewA), activity.mQrImageView);
        View qrView = activity.mQrImageView;
        assertEquals(R.id.parent_layout_a, ((ConstraintLayout.LayoutParams) qrView.getLayoutParams()).startToStart);
        send(47010, "{\"command\":\"DisplayQRCode\",\"qr\":\"1\",\"text\":\"К оплате\"}");
        // While a code is shown the QR view is constrained to the end of the SBP image, and
        // ClearDisplay puts its start back on the parent.
        assertEquals(R.id.sbpImageViewA, ((ConstraintLayout.LayoutParams) qrView.getLayoutParams()).startToEnd);
        send(47010, CLEAR);
        assertEquals(R.id.parent_layout_a, ((ConstraintLayout.LayoutParams) qrView.getLayoutParams()).startToStart);
    }

    @Test
    public void displayQrCodeShowsTextAndDecodableCode() throws Exception {
        start(true);
        String qr = "https://qr.nspk.ru/AD10006M?type=02&sum=15000";
        assertEquals(OK, send(47010,
                "{\"command\":\"DisplayQRCode\",\"qr\":\"" + qr + "\",\"text\":\"К оплате: 150 руб.\"}"));
        assertEquals("К оплате: 150 руб.", text());
        assertEquals(View.VISIBLE, activity.mSbpImageView.getVisibility());
        // The shown bitmap is decoded again with ZXing, proving it encodes exactly the sent
        // string.
        Bitmap bitmap = ((BitmapDrawable) activity.mQrImageView.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        assertEquals(qr, new QRCodeReader().decode(binary).getText());
    }

    /**
     * auto_clear_ms 3000 must keep text and image through 2900 ms of simulated time and restore
     * the idle state, empty text and SBP drawable, once the final 100 ms reach 3000.
     */
    private void assertImageShownThenCleared(String command, int image) throws Exception {
        start(true);
        assertEquals(OK, send(47010, "{\"command\":\"" + command + "\",\"text\":\"Чек\",\"auto_clear_ms\":3000}"));
        assertEquals("Чек", text());
        assertEquals(image, shownImage());
        idle(2900);
        assertEquals("Чек", text());
        idle(100);
        assertEquals("", text());
        assertEquals(R.drawable.sbp, shownImage());
    }

    @Test
    public void okImageIsClearedAfterAutoClearMs() throws Exception {
        assertImageShownThenCleared("DisplayOkImage", R.drawable.ok);
    }

    @Test
    public void errorImageIsClearedAfterAutoClearMs() throws Exception {
        assertImageShownThenCleared("DisplayErrorImage", R.drawable.error);
    }

    @Test
    public void laterCommandIsNotClearedByEarlierTimer() throws Exception {
        start(true);
        send(47010, "{\"command\":\"DisplayOkImage\",\"text\":\"Оплачено\",\"auto_clear_ms\":3000}");
        send(47010, "{\"command\":\"DisplayQRCode\",\"qr\":\"2\",\"text\":\"Новый заказ\"}");
        // The OK image's 3000 ms timer is due here, after DisplayQRCode replaced it, and must not
        // clear the newer text.
        idle(3000);
        assertEquals("Новый заказ", text());
    }

    @Test
    public void clearDisplayRestoresSbpImage() throws Exception {
        start(true);
        send(47010, "{\"command\":\"DisplayErrorImage\",\"text\":\"Ошибка\"}");
        assertEquals(OK, send(47010, CLEAR));
        assertEquals("", text());
        assertEquals(R.drawable.sbp, shownImage());
        assertEquals(View.INVISIBLE, activity.mSbpImageView.getVisibility());
    }

    @Test
    public void unknownCommandIsAnswered() throws Exception {
        start(true);
        // An unknown command still gets an answer, with result 1.
        assertEquals("{\"result\":1,\"description\":\"unknown command\"}", send(47010, "{\"command\":\"Beep\"}"));
    }

    @Test
    public void requestWithoutJsonOrCommandGetsNoAnswer() throws Exception {
        start(true);
        // A body that is not JSON, or JSON without a command, gets no answer at all; the last
        // CLEAR shows the server still serves afterwards.
        assertNull(send(47010, "not json"));
        assertNull(send(47010, "{\"text\":\"Чек\"}"));
        assertEquals(OK, send(47010, CLEAR));
    }

    @Test
    public void setupDialogSavesPortAndRestartsServer() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions on background threads are collected instead of ending the run, so the last
        // assert can prove the server thread never threw.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        start(true);
        assertEquals(OK, send(47010, CLEAR));
        Dialog dialog = openSetup();
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.ipAddrEditText)).getText().toString());
        EditText port = dialog.findViewById(R.id.tcpPortEditText);
        assertEquals("47010", port.getText().toString());
        port.setText("47011");
        dialog.findViewById(R.id.buttonOk).performClick();
        idle(0);
        // OK closes the dialog, saves the port, brings the server up on 47011 and leaves 47010
        // refusing connections.
        assertFalse(dialog.isShowing());
        assertEquals(47011, savedPort());
        assertEquals(OK, send(47011, CLEAR));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 47010));
        // A port out of range is saved but serves nothing, without killing the app's server thread
        dialog = openSetup();
        ((EditText) dialog.findViewById(R.id.tcpPortEditText)).setText("70000");
        dialog.findViewById(R.id.buttonOk).performClick();
        idle(0);
        assertEquals(70000, savedPort());
        // Going back to a valid port must bring a working server up again after the out-of-range
        // one.
        dialog = openSetup();
        ((EditText) dialog.findViewById(R.id.tcpPortEditText)).setText("47011");
        dialog.findViewById(R.id.buttonOk).performClick();
        idle(0);
        assertEquals(OK, send(47011, CLEAR));
        assertEquals(List.of(), crashes);
    }

    @Test
    public void setupDialogKeepsSettingsOnEmptyPortAndCancel() throws Exception {
        start(true);
        assertEquals(OK, send(47010, CLEAR));
        Dialog dialog = openSetup();
        EditText port = dialog.findViewById(R.id.tcpPortEditText);
        port.setText("");
        dialog.findViewById(R.id.buttonOk).performClick();
        idle(0);
        // An empty port is refused with a toast while the dialog stays open for correction.
        assertEquals("Введите номер порта", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        port.setText("47012");
        dialog.findViewById(R.id.buttonCancel).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog without saving, so the stored port is still unset and the
        // server stays on 47010.
        assertEquals(-1, savedPort());
        assertEquals(OK, send(47010, CLEAR));
    }

    @Test
    public void aboutShowsAlert() throws Exception {
        start(false);
        clickMenu(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("VT: Магазин",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("\nДисплей QR-кодов для СБП\n\nВерсия 1.0",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
