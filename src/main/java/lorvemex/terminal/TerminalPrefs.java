/*
 * Reads and writes the terminal settings in the private preferences file "Terminal". Each setter
 * opens an editor and applies one key asynchronously; two of them drop out-of-range values. Each
 * getter returns a fixed default when the key is missing and, if reading throws, tries to write
 * that default back and returns it.
 */
package lorvemex.terminal;

import android.content.Context;
import android.content.SharedPreferences;

public class TerminalPrefs {
    /**
     * Shared by most setters and replaced on each call; it carries no pending changes from one
     * call to the next.
     */
    private SharedPreferences.Editor editor;
    /**
     * Static but assigned in the constructor, so all instances share the handle obtained most
     * recently.
     */
    private static SharedPreferences prefs;
    Context context;

    TerminalPrefs(Context context) {
        this.prefs = context.getSharedPreferences("Terminal", Context.MODE_PRIVATE);
        this.context = context;
    }

    void setConnectStart(int connectStart) {
        editor = prefs.edit();
        editor.putInt("connect_start", connectStart);
        editor.apply();
    }

    void setMacAddress(String mac) {
        editor = prefs.edit();
        editor.putString("mac_address", mac);
        editor.apply();
    }

    // Set Ads for only no personalized ads
    void setAdsNpa(boolean npa) {
        // Uses a local editor instead of the field; the effect is the same single-key write.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ads_gdrdp_npa", npa);
        editor.apply();

    }

    boolean isAdsNpa() {
        boolean vs;
        try {
            // A stored value of another type under this key makes getBoolean throw
            // ClassCastException, which ends up here.
            vs = prefs.getBoolean("ads_gdrdp_npa", false);
        } catch (Exception e) {
            setAdsNpa(false);
            vs = false;
        }
        return vs;
    }

    String getMacAddress() {
        String vs;
        try {
            vs = prefs.getString("mac_address", "");
        } catch (Exception e) {
            setMacAddress("");
            vs = "";
        }
        return vs;
    }

    void setReqTurnBluetooth(int reqTurnBluetooth) {
        editor = prefs.edit();
        editor.putInt("reqTurnBluetooth", reqTurnBluetooth);
        editor.apply();
    }

    void setElmType(String elmType) {
        editor = prefs.edit();
        editor.putString("type_elm", elmType);
        editor.apply();
    }

    String getElmType() {
        String vs;
        try {
            vs = prefs.getString("type_elm", "bluetooth");
        } catch (Exception e) {
            setElmType("bluetooth");
            vs = "bluetooth";
        }
        return vs;
    }

    void setWifiPort(int port) {
        // Zero and negative ports are skipped without any signal to the caller.
        if (port > 0) {
            editor = prefs.edit();
            editor.putInt("wifi_port", port);
            editor.apply();
        }
    }

    void setIp(String ip) {
        editor = prefs.edit();
        editor.putString("ip", ip);
        editor.apply();
    }

    int getConnectStart() {
        int vi;
        try {
            vi = prefs.getInt("connect_start", 0);
        } catch (Exception e) {
            setConnectStart(0);
            vi = 0;
        }
        return vi;
    }

    // Only values above 15 are stored
    void setTimeReconnect(int timeReconnect) {
        // For example, 16 is stored, while 15 or 10 leave the old value in place.
        if (timeReconnect > 15) {
            editor = prefs.edit();
            editor.putInt("time_reconnect", timeReconnect);
            editor.apply();
        }
    }

    void setSelectedBtConn(String bconn) {
        editor = prefs.edit();
        editor.putString("selbtconn", bconn);
        editor.apply();
    }

    int getReqTurnBluetooth() {
        int vi;
        try {
            vi = prefs.getInt("reqTurnBluetooth", 0);
        } catch (Exception e) {
            setReqTurnBluetooth(0);
            vi = 0;
        }
        return vi;
    }

    String getIp() {
        String vs;
        try {
            vs = prefs.getString("ip", "192.168.0.10");
        } catch (Exception e) {
            setIp("192.168.0.10");
            vs = "192.168.0.10";
        }
        return vs;
    }

    int getWifiPort() {
        int vi;
        try {
            // 35000 passes the port check, so a read failure writes it back.
            vi = prefs.getInt("wifi_port", 35000);
        } catch (Exception e) {
            setWifiPort(35000);
            vi = 35000;
        }
        return vi;
    }

    String getSelectedBtConn() {
        String vs;
        try {
            // The default matches one of the three socket names that SettingsActivity checks.
            vs = prefs.getString("selbtconn", "Insecure_Rfcomm_Socket");
        } catch (Exception e) {
            setSelectedBtConn("Insecure_Rfcomm_Socket");
            vs = "Insecure_Rfcomm_Socket";
        }
        return vs;
    }

    int getTimeReconnect() {
        int vi;
        try {
            vi = prefs.getInt("time_reconnect", 15);
        } catch (Exception e) {
            // 15 fails the above-15 check in setTimeReconnect, so nothing is written back and only
            // the returned 15 applies.
            setTimeReconnect(15);
            vi = 15;
        }
        return vi;
    }
}
