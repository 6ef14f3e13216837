/*
 * Helpers for a small TCP framing protocol and for reading the device's Wi-Fi address. Each
 * message is a 4-byte big-endian length followed by that many bytes. readRequest reads such a
 * frame with readInt32 and readBytes and parses the body as JSON. sendResponse builds a
 * result/description JSON, and writeBytes sends it after a length prefix from intToByteArray.
 */
package ru.brivoria.vtqrcodedisplay;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonHelper {

    public static int byteArrayToInt(byte[] data) {
        // Big-endian decode of the first four bytes: {0x00,0x00,0x01,0x02} gives 258;
        // toUnsignedInt stops a byte such as 0xFF from sign-extending into the higher bits.
        return (Byte.toUnsignedInt(data[0]) << 24) +
               (Byte.toUnsignedInt(data[1]) << 16) +
               (Byte.toUnsignedInt(data[2]) <<  8) +
               (Byte.toUnsignedInt(data[3])      );
    }

    public static String getWifiIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The first octet sits in the low byte, so the format reads low byte first: 0x0501A8C0
        // prints as 192.168.1.5.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // Zero means no address; callers treat the empty string as Wi-Fi being off.
        if(ipAddress == 0){return "";}
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }

    public static int readInt32(InputStream is, int max_wait_ms) throws IOException {
        long beg = System.currentTimeMillis();
        while (is.available() < 4 && (System.currentTimeMillis() - beg) <= max_wait_ms);
        // -1 signals a timeout; readRequest rejects any negative length.
        if (is.available() < 4){return -1;}
        byte[] val = new byte[4];
        is.read(val, 0, 4);
        return byteArrayToInt(val);
    }

    public static byte[] readBytes(InputStream is, int cnt, int max_wait_ms) throws IOException {
        long beg = System.currentTimeMillis();
        while (is.available() < cnt && (System.currentTimeMillis() - beg) <= max_wait_ms);
        int rd = cnt;
        // After a timeout only the bytes already buffered are read, so callers detect a short
        // frame by comparing the length with cnt.
        if (is.available() < cnt){rd = is.available();}
        byte[] val = new byte[rd];
        is.read(val, 0, rd);
        return val;
    }

    public static void writeBytes(OutputStream os, byte[] data) throws IOException {
        os.write(intToByteArray(data.length));
        os.write(data);
        os.flush();
    }

    // A request is a 4-byte big-endian length followed by a JSON body of that length
    public static JSONObject readRequest(InputStream is) {
        try{
            int pcktl = CommonHelper.readInt32(is, 3000);
            if(pcktl < 0){return null;}
            byte[] pckt = CommonHelper.readBytes(is,  pcktl, 5000);
            if(pckt.length < pcktl) {return null;}
            return new JSONObject(new String(pckt));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    public static void sendResponse(OutputStream os, int result, String description){
        JSONObject respJSON = new JSONObject();
        try{
            respJSON.put("result",result);
            respJSON.put("description",description);
            CommonHelper.writeBytes(os, respJSON.toString().getBytes());
        } catch (JSONException | IOException e) {
        }
    }

    public static byte[] intToByteArray(int a) {
        return new byte[] {
                (byte) ((a & 0xFF000000) >> 24),
                (byte) ((a & 0x00FF0000) >> 16),
                (byte) ((a & 0x0000FF00) >> 8),
                (byte) ((a & 0x000000FF) >> 0)
        };
    }

}
