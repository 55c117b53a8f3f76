/*
 * Runs a Wi-Fi sync screen that listens on a TCP port and exchanges the app's entries with a
 * workstation client over a line-based text protocol. A broadcast receiver reacts to Wi-Fi changes
 * by calling updateWifiStatus, which colours the status views and starts a ServerSessionTask
 * thread once the device has an address, or stops it when connectivity is lost. The task accepts
 * one client at a time and walks it through a SYN, USER and challenge handshake keyed on the
 * application secret. It then serves a single pull or push of encrypted XML. The UI thread and the
 * server thread share the socket fields, stopRequested and the progress fields, and stopServer
 * closes the sockets from the UI side to break a blocked accept or read.
 */
package com.zenvaria.codeguard.pro;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Selection;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenvaria.codeguard.pro.CryptoUtil.KeyType;
import com.zenvaria.codeguard.pro.SessionException.ErrorCode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CgCommsActivity extends DriveBackupBase {

    /**
     * Background colours for the three status states set by updateWifiStatus: connected with an
     * address, associated but still waiting for an address, and not connected.
     */
    private static final int COLOR_GREEN = Color.parseColor("#99cc33");
    private static final int COLOR_AMBER = Color.parseColor("#ffcc00");
    private static final int COLOR_RED   = Color.parseColor("#cc0000");
    private CheckBox keepScreenOnBox;
    
    private Spinner mergeModeSpinner;
    private Button settingsButton;
    private ToggleButton enableWifiToggle;
    private EditText portEdit;
    private TextView infoText;
    private TextView ssidText;
    private TextView signalText;
    private TextView localIpText;
    private Button defaultPortButton;
    /**
     * Created while the activity instance is constructed, so it posts to the UI thread; the server
     * thread uses it for every dialog change and for its final stopServer call.
     */
    private Handler uiHandler = new Handler();
    /**
     * Ordered from the most specific settings screen to the most general; settingsListener
     * launches the first one still marked pending.
     */
    private SettingsShortcut[] settingsShortcuts;
    /**
     * These dialogs are only created and dismissed inside runnables posted to uiHandler, so they
     * are touched only on the UI thread.
     */
    private ProgressDialog pullProgressDialog = null;
    private ProgressDialog pushProgressDialog = null;
    /**
     * Written by the server thread just before it posts, then read by the posted runnable when it
     * runs, so a later call made before the runnable executes decides what is shown.
     */
    private String progressMessage;
    private boolean showProgress;
    private String pushProgressMessage;
    private boolean showPushProgress;
    private String atSpeedText;
    /**
     * Null until onCreate registers it and again after onDestroy unregisters it; updateWifiStatus
     * returns early while it is null.
     */
    private WifiStateReceiver wifiReceiver = null;

    /**
     * The server thread opens and accepts on these, but stopServer closes them from the UI thread,
     * which is how a blocked accept or read is interrupted.
     */
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;

    /**
     * Serves connections on one port until stopRequested is set; each pass of the loop handles
     * exactly one client session, and any failure only ends that session before listening resumes.
     */
    private final class ServerSessionTask implements Runnable {
        private BufferedReader reader = null;
        private BufferedWriter writer = null;
        private int port;
        String remoteHost = "";
        /**
         * Reused by every readTokens call, so it always holds the words of the most recently read
         * line.
         */
        private List<String> tokens = null;
        /**
         * Volatile because stopServer sets it on the UI thread while the loop condition in run
         * reads it on the server thread.
         */
        volatile boolean stopRequested;
        /**
         * Holds the list parsed from the latest push so the insert and the optional deletion work
         * from the same entries.
         */
        private List<EntryHolder> entries = null;

        public ServerSessionTask(int port) {
            this.port = port;
            stopRequested = false;
            tokens = new ArrayList<String>();
        }

        @Override
        public final void run() {
            // Every pass starts by closing whatever sockets the previous pass left open, so the
            // port is bound again for each new client.
            do {
                try {
                    try {
                        remoteHost = "";

                        closeClientSocket();
                        closeServerSocket();

                        StringBuilder creatingSb = new StringBuilder();
                        creatingSb.append("Creating server socket for port ").append(port);

                        try {
                            // Binding fails when, for example, the port is already in use or lies
                            // outside 0 to 65535; the rethrown exception reaches the generic
                            // handler below.
                            serverSocket = new ServerSocket(port);
                        }
                        catch(Exception e) {
                            // a port that cannot be opened ends the loop instead of retrying at once
                            stopRequested = true;
                            throw e;
                        }

                        // a stop asked while the socket opened did not close it, so it ends here
                        if ( stopRequested ) {
                            break;
                        }

                        StringBuilder localSb = new StringBuilder();
                        localSb.append("Local socket addr=").append(serverSocket.getLocalSocketAddress())
                          .append(", Inet addr=").append(serverSocket.getInetAddress())
                          .append(", Local port=").append(serverSocket.getLocalPort());

                        // Blocks until a client connects; if stopServer closes serverSocket
                        // meanwhile, accept throws, the pass ends through the catch blocks and the
                        // loop condition then sees stopRequested.
                        clientSocket = serverSocket.accept();
                        // The client's host name becomes part of the progress dialog title;
                        // getHostName may do a reverse lookup.
                        remoteHost = clientSocket.getInetAddress().getHostName();

                        StringBuilder incomingSb = new StringBuilder();
                        incomingSb.append("Incoming request from: ").append(remoteHost);

                        reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        writer= new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));

                        // Handshake step one: the first line must be a single word, syn in any
                        // case. The server answers 200 OK and then its own syn, which the client
                        // must confirm with a 200 line.
                        if ( readTokens() == 1 && tokens.get(0).toLowerCase().equals("syn") ) {

                            sendOk();

                            sendCommand("syn");
                        }
                        else {

                            sendLine("400 Bad Request");
                            throw new SessionException("SYN expected from client", ErrorCode.SYN_EXPECTED);
                        }

                        expectOk();

                        // Step two: the client sends user followed by one name, and only the fixed
                        // name compared here is accepted. The server then acknowledges and sends
                        // its own user line, which the client must also confirm.
                        if ( readTokens() == 2 && tokens.get(0).toLowerCase().equals("user") ) {

                            String user = tokens.get(1).toLowerCase();

                            if ( user.equals("cgws1") ) {
                                sendOk();
                            }
                            else {
                                sendLine("400 Bad Request");
                                throw new SessionException("Bad user:" + user, ErrorCode.BAD_USER);
                            }

                            sendCommand("user cgp1");
                        }
                        else {

                            sendLine("400 Bad Request");
                            throw new SessionException("USER expected from client", ErrorCode.USER_EXPECTED);
                        }

                        expectOk();

                        // Masking with Long.MAX_VALUE clears the sign bit so the challenge text is
                        // always a non-negative decimal; for example a raw value of -5 becomes
                        // 9223372036854775803.
                        String challenge = Long.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE).toString();

                        // send the challenge string as a parameter to the 'chal' command
                        try {
                            byte[] secret = CgApplication.getInstance().secret.getBytes("UTF-8");
                            byte[] challengeBytes = challenge.getBytes("UTF-8");

                            // The client receives the challenge Base64-encoded and acknowledges
                            // it, then sends one line holding the Base64 of its own encryption of
                            // the challenge bytes.
                            sendCommand("chal " + Base64Codec.encode(challengeBytes));

                            expectOk();

                            String response = readLine();
                            byte[] responseBytes = Base64Codec.decode(response);

                            // The server computes the expected response with the same secret and
                            // compares whole byte arrays, so any difference in content or length
                            // yields 401 and ends the session.
                            byte[] cipher = CryptoUtil.encrypt(secret, challengeBytes);

                            if ( Arrays.equals(responseBytes, cipher) ) {

                                sendOk();
                            }
                            else {

                                sendLine("401 Unauthorized");
                                throw new SessionException("Unauthorized", ErrorCode.UNAUTHORIZED);
                            }
                        }
                        catch (UnsupportedEncodingException e) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("UnsupportedEncodingException: ").append(e.getMessage());

                            sendLine("500 Internal Server Error");
                            throw new SessionException("Unauthorized", ErrorCode.INTERNAL_ERROR);
                        }

                        // After authentication exactly one command line is read; a blank line is
                        // rejected here before tokens.get(0) could fail on an empty list.
                        if ( readTokens() <= 0 ) {

                            throw new SessionException("Empty line received from client", ErrorCode.UNKNOWN_COMMAND);
                        }

                        // Pull: the server acknowledges, streams all entries, then waits for the
                        // client's 200 before the session ends; the finally block removes the
                        // dialog whether or not this succeeds.
                        if ( tokens.get(0).toLowerCase().equals("pull") ) {
                            try {
                                showProgress(true, remoteHost, getString(R.string.sending_information_to_workstation));

                                sendOk();

                                // sendEntries writes and flushes the whole block before the dialog
                                // switches from the sending message to the waiting one.
                                sendEntries();

                                showProgress(true, remoteHost, getString(R.string.waiting));

                                expectOk();
                            }
                            catch (IOException e) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("IOException for Pull cmd: ").append(e.getMessage());
                                throw e;
                            }
                            catch(SessionException e) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("CgCommException for Pull cmd: ").append(e.getMessage());
                                throw e;
                            }
                            finally {
                                showProgress(false, "", "");                                
                            }
                        }
                        else if ( tokens.get(0).toLowerCase().equals("push") ) {
                            // Push: the client's encrypted block is fully read and parsed before
                            // anything is written to the database.
                            try {
                                showPushProgress(true, remoteHost, getString(R.string.receiving_information_from_workstation));

                                sendOk();

                                entries = readEntries();
                                
                                // The reload flags are raised before the insert runs, so they are
                                // set even when insertEntries reports failure.
                                CgApplication.getInstance().reloadPinList = true;
                                CgApplication.getInstance().reloadAccountList = true;
                                CgApplication.getInstance().reloadComboList = true;
                                
                                StringBuilder countSb = new StringBuilder();
                                countSb.append("processSession() - Number of entries pushed: ").append(entries.size());

                                showPushProgress(true, remoteHost, getString(R.string.processing_received_info));
                                
                                // A true result is answered with 200 OK and a false one with 500,
                                // but either way the session ends normally rather than by
                                // exception.
                                final boolean result = insertEntries(CgApplication.getInstance().database, null, entries, false);
                                if ( result ) {
                                    
                                    // merge mode 1 also removes local entries missing from the pushed set
                                    if ( mergeModeSpinner.getSelectedItemPosition() == 1 ) {
                                        deleteNonExistingXmlEntries(entries);
                                    }
                                    
                                    sendOk();
                                }
                                else {
                                    sendLine("500 Internal Server Error");
                                }
                            }
                            catch (IOException e) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("processSession() - IOException for Push cmd: ").append(e.getMessage());
                                throw e;
                            }
                            catch(SessionException e) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("processSession() - CgCommException for Push cmd: ").append(e.getMessage());
                                throw e;
                            }
                            finally {
                                showPushProgress(false, "", "");                                
                            }
                        }
                        else {
    
                            // Any other first word gets a reply line and then ends the session
                            // through a SessionException with UNKNOWN_COMMAND.
                            sendLine("processSession() - Unexpected command: " + tokens.get(0));
                            throw new SessionException("Unknown command received from client: " + tokens.get(0), ErrorCode.UNKNOWN_COMMAND);
                        }
                    }
                    catch(SessionException e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("CgCommException: ").append(e.getMessage());
                    }
                    catch(IOException e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("IOException: ").append(e.getMessage());
                    }
                    catch(Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Exception: ").append(e.getMessage());
                    }
                }
                finally {

                    // Runs after every session, successful or not; the writer and reader are
                    // closed in separate try blocks so a failure closing one still closes the
                    // other, while the sockets are closed at the start of the next pass or by
                    // stopServer.
                    try {
                        if ( writer != null ) {
                            writer.close();
                        }
                    }
                    catch(Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Exception closing 'out': ").append(e.getMessage());
                    }
                    finally {
                        writer = null;
                    }

                    try {
                        if ( reader != null ) {
                            reader.close();
                        }
                    }
                    catch(Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Exception closing 'in': ").append(e.getMessage());
                    }
                    finally {
                        reader = null;
                    }
                }
            }
            while ( !stopRequested );
            
            // Posting stopServer to the UI thread clears serverThread and serverTask there, after
            // which updateWifiStatus is allowed to start a new server.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    stopServer();
                }
            });
        }

        /**
         * Sends every pin and account entry as one XML document encrypted with the application
         * secret, Base64-encoded and ended by a line holding only a dot; pin entries come first,
         * both fetched with the secondary key type.
         */
        private void sendEntries() throws SessionException, IOException, InvalidKeyException, NoSuchAlgorithmException,
                                          BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            
            List<EntryHolder> entries = new ArrayList<EntryHolder>();

            final CodeGuardDatabase db = CgApplication.getInstance().database;

            List<PinEntry> pinEntries = db.getAllPinEntries(KeyType.SECONDARY_KEY);
            for(PinEntry pinEntry : pinEntries) {
                EntryHolder holder = new EntryHolder();
                holder.entry = pinEntry;
                entries.add(holder);
            }

            List<AccountEntry> accountEntries = db.getAllAccountEntries(KeyType.SECONDARY_KEY);
            for(AccountEntry accountEntry : accountEntries) {
                EntryHolder holder = new EntryHolder();
                holder.entry = accountEntry;
                entries.add(holder);
            }

            ItemsXmlWriter writer = new ItemsXmlWriter();
            String xml = writer.toXml(entries);

            try {
                byte[] secr = CgApplication.getInstance().secret.getBytes("UTF-8");
                byte[] text = xml.getBytes("UTF-8");
                byte[] cipher = CryptoUtil.encrypt(secr, text);
                String b64 = Base64Codec.encode(cipher);
                
                this.writer.append(b64);
                // The newline, dot and newline form the end marker: a line containing only a dot,
                // the same marker readEntries waits for.
                this.writer.append("\n.\n");
                this.writer.flush();
            } 
            catch (UnsupportedEncodingException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("UnsupportedEncodingException: ").append(e.getMessage());

                sendLine("500 Internal Server Error");
                throw new SessionException("Unauthorized", ErrorCode.INTERNAL_ERROR);
            }
        }

        /**
         * Reads lines until one equals a dot and joins the others without separators into one
         * Base64 string, then decodes it, decrypts it with the padded secret and parses the XML
         * into entries. Because readLine trims, surrounding spaces on each line are dropped before
         * joining; if the client closes before the dot line, readLine throws a SessionException
         * with CLOSED.
         */
        private List<EntryHolder> readEntries() throws SessionException, IOException, InvalidKeyException,
                                                       NoSuchAlgorithmException, BadPaddingException,
                                                       IllegalBlockSizeException, NoSuchPaddingException {
            List<EntryHolder> parsedEntries = null;
            String b64 = "";
            String line;
            boolean read = true;

            do {
                line = readLine();
                if ( line.equals(".") ) {
                    read = false;
                }
                else {
                    b64 += line;
                }
            }
            while( read );

            byte[] cipher = Base64Codec.decode(b64);

            byte[] secr = CgApplication.getInstance().secret.getBytes("UTF-8");
            byte[] key = CryptoUtil.padKey(secr);

            byte[] textBytes = CryptoUtil.aesDecrypt(key, cipher);

            String xml = new String(textBytes);
            
            ItemsParser parser = new ItemsParser();
            parsedEntries = parser.parse(xml);
            
            return parsedEntries;
        }

        /**
         * Writes one line and flushes at once so the peer sees each protocol step before this side
         * blocks on its next read; sendOk and sendLine follow the same pattern.
         */
        private void sendCommand(String cmd) throws IOException {

            writer.append(cmd);
            writer.newLine();
            writer.flush();
        }

        /**
         * Accepts any line whose first word is 200, so both 200 OK and a bare 200 pass. An empty
         * or different line gets 400 and a SessionException with OK_EXPECTED, whichever handshake
         * step called it.
         */
        private void expectOk() throws SessionException, IOException {

            if ( readTokens() <= 0 || !tokens.get(0).toLowerCase().equals("200") ) {

                sendLine("400 Bad Request");
                throw new SessionException("OK expected from client on SYN", ErrorCode.OK_EXPECTED);
            }
        }

        private void sendOk() throws IOException {

            writer.append("200 OK");
            writer.newLine();
            writer.flush();
        }

        /**
         * Replaces tokens with the space-separated words of the next line and returns their count;
         * a blank line gives 0 and an empty list, and runs of spaces produce no empty tokens.
         */
        private int readTokens() throws SessionException, IOException {

            String line = readLine();

            tokens.clear();
            StringTokenizer stk = new StringTokenizer(line, " ");
            int numTokens = stk.countTokens();

            for(int i = 0; i < numTokens; i++) {
                String token = stk.nextToken();

                tokens.add(token);
            }

            return numTokens;
        }

    	/**
    	 * Returns the next line trimmed of surrounding whitespace; end of stream becomes a
    	 * SessionException with CLOSED so callers never see null, while an IOException is passed
    	 * on unchanged.
    	 */
    	private String readLine() throws SessionException, IOException {
			String line = null;
			
			try {
				line = reader.readLine();
				if ( line == null ) {
					throw new SessionException("Input line null probably due to session closed by client", ErrorCode.CLOSED);
				}
	
				return line.trim();
			}
			catch(IOException e) {
				StringBuilder sb = new StringBuilder();
				sb.append("readLine() IOException: ").append(e.getMessage());
				
				throw e;
			}
		}
        
        private void sendLine(String line) throws IOException {

            writer.append(line);
            writer.newLine();
            writer.flush();
        }
        
        /**
         * Drives the pull dialog: each call dismisses any dialog already shown and, when show is
         * true, opens a new one titled with the client host. The host argument also overwrites
         * remoteHost, so the empty string passed from the finally blocks clears it.
         */
        private void showProgress(boolean show, final String host, final String message) {

            showProgress = show;
            this.remoteHost = host;
            progressMessage = message;

            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if ( pullProgressDialog != null ) {
                        pullProgressDialog.dismiss();
                        pullProgressDialog = null;
                    }

                    if ( showProgress ) {
                        pullProgressDialog = ProgressDialog.show(CgCommsActivity.this, getString(R.string.client) + remoteHost, progressMessage);
                    }
                }
            });
        }
        
        /**
         * Same scheme as showProgress but for the push dialog, with its own flag and message
         * fields so the two dialogs don't overwrite each other's state.
         */
        private void showPushProgress(boolean show, final String host, final String message) {

            showPushProgress = show;
            this.remoteHost = host;
            pushProgressMessage = message;

            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if ( pushProgressDialog != null ) {
                        pushProgressDialog.dismiss();
                        pushProgressDialog = null;
                    }

                    if ( showPushProgress ) {
                        pushProgressDialog = ProgressDialog.show(CgCommsActivity.this, getString(R.string.client) + remoteHost, pushProgressMessage);
                    }
                }
            });
        }
    }

    /**
     * Marks the task to stop and closes both sockets, which makes a blocked accept or read on the
     * server thread throw so its loop can notice the flag. It forgets the thread and task without
     * waiting for the thread to finish; with no task it only closes and nulls the socket fields.
     */
    private void stopServer() {
        
        if ( serverTask != null ) {
            serverTask.stopRequested = true;
        }
        
        closeClientSocket();
        closeServerSocket();
        serverThread = null;
        serverTask = null;
    }

    OnClickListener defaultPortListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Puts 50000 into the port field and moves the cursor to the end so further typing
            // continues after the digits.
            Integer port = 50000;
            portEdit.setText(port.toString());
            Selection.setSelection(portEdit.getText(), portEdit.getText().length());
        }
    };

    /**
     * Chooses the new state from what WifiManager reports rather than from the button's checked
     * state, so a click always asks for the opposite of the radio's actual state; the toggle is
     * brought in line by updateWifiStatus when the change broadcast arrives.
     */
    OnClickListener wifiToggleListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            boolean enable = true;

            if ( wifiReceiver.isWifiEnabled() ) {
                enable = false;
            }

            wifiReceiver.setWifiEnabled(enable);
        }
    };

    OnClickListener connectListener = new OnClickListener() {
        public void onClick(View v) {
            ToggleButton wifiToggle = (ToggleButton) v;
            boolean checked = wifiToggle.isChecked();

            if (checked) {

                if ( serverThread == null ) {

                    try {
                        Integer port = Integer.parseInt(portEdit.getText().toString());
                        serverTask = new ServerSessionTask(port);
                        serverThread = new Thread(serverTask);
                        serverThread.start();
                    }
                    catch(Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Exception starting thread: ").append(e.getMessage());
                    }
                }
                else {

                    stopServer();
                }
            }
            else {

                if ( serverThread != null ) {

                    Thread.State state = serverThread.getState();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Disonnecting, thread state =").append(state);

                    stopServer();
                }
            }
        }
    };

    /**
     * Tries the shortcuts in array order. The first pending one that launches ends the search and
     * stays pending for the next click, while one whose screen cannot be found is marked not
     * pending and never tried again; once all three have failed, a click does nothing.
     */
    OnClickListener settingsListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            for(SettingsShortcut s : settingsShortcuts) {
                if ( s.pending ) {
                    if ( startSettingsActivity(s) ) {
                        break;
                    }
                    else {
                        s.pending = false;
                    }
                }
            }
        }
    };
    
    /**
     * Applies the flag to this window at once and stores the choice so onCreate restores it next
     * time.
     */
    OnCheckedChangeListener keepScreenListener = new OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setKeepScreenOn(isChecked);
            CgAppPreferencesActivity.setKeepCommsScreenOn(CgCommsActivity.this, isChecked);
        }
    };

    /**
     * Holds the WifiManager used across the screen and turns Wi-Fi broadcasts into calls to
     * updateWifiStatus; its helpers report false when the manager could not be obtained.
     */
    private final class WifiStateReceiver extends BroadcastReceiver {
        WifiManager wifiManager = null;

        public WifiStateReceiver() {
            try {
                // If the lookup fails, wifiManager stays null and the rest of the screen treats
                // Wi-Fi as off and unknown.
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            catch (Exception e) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Exception: ").append(e.getMessage());
            }
        }

        public final boolean isWifiEnabled() {

            return wifiManager != null ? wifiManager.isWifiEnabled() : false;
        }

        public final boolean setWifiEnabled(boolean enable) {
            boolean result = false;

            if ( wifiManager != null ) {
                try {
                    result = wifiManager.setWifiEnabled(enable);
                }
                catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Exception (setWifiEnabled) enabled=").append(enable).append(", ").append(e.getMessage());
                }
            }

            return result;
        }

        /**
         * Turns the int address from WifiInfo into dotted form, taking the lowest byte as the
         * first octet; for example 0x0100A8C0 gives the bytes C0, A8, 00, 01 and the text
         * 192.168.0.1. An address of 0 means none is assigned yet and yields the empty string,
         * which updateWifiStatus treats as still waiting for an address.
         */
        public String formatIpAddress(WifiInfo wifiInfo) {
            String formattedIpAddr = "";
            int intIp = wifiInfo.getIpAddress();

            if ( intIp != 0 ) {
                byte[] bytes = new byte[4];
                bytes[0] = (byte) ( intIp & 0xff);
                bytes[1] = (byte) (((intIp & 0xff00) >> 8)  & 0xff);
                bytes[2] = (byte) (((intIp & 0xff0000) >> 16) & 0xff);
                // The mask after the arithmetic shift discards the sign bits copied in when the
                // top bit of the address is set, leaving only the top octet.
                bytes[3] = (byte) (((intIp & ~((1 << 24) - 1)) >> 24) & 0xff);

                try {
                    InetAddress addr = InetAddress.getByAddress(bytes);
                    formattedIpAddr = addr.getHostAddress();
                }
                catch (UnknownHostException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("UnknownHostException getIpAddress(): ").append(e.getMessage());
                }
            }

            return formattedIpAddr;
        }

        /**
         * State, network and signal-strength changes all trigger a full refresh, while supplicant
         * connection changes are received but ignored.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ) {
                updateWifiStatus();
            }
            else if ( intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) ) {
                return;
            }
            else if ( intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ) {
                updateWifiStatus();
            }
            else if ( intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION) ) {
                updateWifiStatus();
            }
        }
    };

    /**
     * A settings screen offered from the comms screen; the shortcuts are tried in order.
     */
    private final class SettingsShortcut {
        
        /**
         * The settings intent action that startSettingsActivity launches for this shortcut.
         */
        String action;
        boolean pending;

        public SettingsShortcut(String action) {
            this.action = action;
            pending = true;
        }
    }

    /**
     * Returns false only when no activity handles the shortcut's action; any other exception from
     * startActivity reaches the click listener.
     */
    private boolean startSettingsActivity(SettingsShortcut shortcut) {
        boolean result = true;

        try {
            Intent i = new Intent(shortcut.action);
            startActivity(i);
        }
        catch(ActivityNotFoundException e) {
            result = false;

            StringBuilder sb = new StringBuilder();
            sb.append("Exception startSettingsActivity(): ").append(e.getMessage());
        }

        return result;
    }

    /**
     * The flag keeps the display awake only while this window is visible, and clearing it restores
     * normal screen timeout.
     */
    private void setKeepScreenOn(boolean keepOn) {
        
        if ( keepOn ) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Created together when a server starts and cleared together by stopServer; a non-null
     * serverThread is what prevents a second server from being started.
     */
    private ServerSessionTask serverTask = null;
    private Thread serverThread = null;

    /**
     * Refreshes the status views and decides whether the server should run: green when Wi-Fi is
     * enabled, associated (BSSID present) and has an address; amber when associated but the
     * address is still 0; red otherwise. It then starts a server if connections are acceptable and
     * none is running, or stops the running one if not, so it also controls the server's lifetime.
     */
    private void updateWifiStatus() {
        if ( wifiReceiver == null ) {
            return;
        }

        // This first value only sets the toggle; every branch below reassigns acceptConnections
        // before it is used to start or stop the server.
        boolean acceptConnections = wifiReceiver.isWifiEnabled();
        enableWifiToggle.setChecked(acceptConnections);

        // Without a manager the state counts as unknown and wifiInfo as absent, so the condition
        // below stops at the state check before wifiInfo is used.
        final int wifiState = wifiReceiver.wifiManager != null ? wifiReceiver.wifiManager.getWifiState() : WifiManager.WIFI_STATE_UNKNOWN;
        final WifiInfo wifiInfo = wifiReceiver.wifiManager != null ? wifiReceiver.wifiManager.getConnectionInfo() : null;

        if ( wifiState == WifiManager.WIFI_STATE_ENABLED && wifiInfo.getBSSID() != null ) {
            String localIp = wifiReceiver.formatIpAddress(wifiInfo);

            if ( localIp.length() > 0 ) {
                acceptConnections = true;
                infoText.setText(getString(R.string.comms_info_connected_text));
                ssidText.setBackgroundColor(COLOR_GREEN);
                ssidText.setTextColor( Color.BLACK );
                signalText.setBackgroundColor(COLOR_GREEN);
                signalText.setTextColor( Color.BLACK );
                localIpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                localIpText.setBackgroundColor(COLOR_GREEN);
                localIpText.setText(localIp);
                localIpText.setTextColor( Color.BLACK );
            }
            else {
                acceptConnections = false;
                infoText.setText(getString(R.string.comms_info_not_connected_text));
                ssidText.setBackgroundColor(COLOR_AMBER);
                ssidText.setTextColor( Color.BLACK );
                signalText.setBackgroundColor(COLOR_AMBER);
                signalText.setTextColor( Color.BLACK );
                localIpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                localIpText.setBackgroundColor(COLOR_AMBER);
                localIpText.setTextColor( Color.BLACK );
                localIpText.setText(getString(R.string.waiting_for_ip_address));
            }

            ssidText.setText(wifiInfo.getSSID());

            // calculateSignalLevel with 5 levels returns 0 to 4, so adding 1 shows 1/5 to 5/5; for
            // example level 3 is shown as 4/5.
            Integer level = wifiReceiver.wifiManager != null && wifiInfo.getBSSID() != null ?
                       WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5) + 1 : Integer.valueOf(0);


            String s = level.toString() + "/5";

            String speed = wifiReceiver.wifiManager != null && wifiInfo.getBSSID() != null ?
                           Integer.valueOf(wifiInfo.getLinkSpeed()).toString() + " Mbps" : "";

            signalText.setText("Signal: " + s + " " + atSpeedText + " " + speed);
        }
        else {
            acceptConnections = false;

            ssidText.setText("");
            ssidText.setBackgroundColor(COLOR_RED);
            signalText.setText("");
            signalText.setBackgroundColor(COLOR_RED);
            localIpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            localIpText.setBackgroundColor(COLOR_RED);
            localIpText.setTextColor( Color.WHITE );

            // Within the red state, a radio that is enabling or enabled but not yet on a network
            // shows the connecting message, and any other state shows that Wi-Fi is off.
            if ( wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED ) {
                localIpText.setText(getString(R.string.connecting_to_wifi_network));
                infoText.setText(getString(R.string.comms_info_not_connected_text));
            }
            else {
                localIpText.setText(getString(R.string.wifi_is_not_enabled));
                infoText.setText(getString(R.string.comms_info_not_enabled_text));
            }
        }

        if ( acceptConnections ) {

            if ( serverThread == null ) {

                try {
                    // An empty or non-numeric port makes parseInt throw; the exception is caught
                    // and no server starts until a later refresh finds a valid port.
                    Integer port = Integer.parseInt(portEdit.getText().toString());
                    serverTask = new ServerSessionTask(port);
                    serverThread = new Thread(serverTask);
                    serverThread.start();
                }
                catch(Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("updateWifiStatus() - Exception starting thread: ").append(e.getMessage());
                }
            }
        }
        else {
            if ( serverThread != null ) {
                StringBuilder sb = new StringBuilder();
                sb.append("updateWifiStatus() - acceptConnection false - Disconnecting, thread state =").append(serverThread.getState());

                stopServer();
            }
        }
    }

    /**
     * Closes the server socket if it is open and always nulls the field, even when close throws;
     * it is called from both the UI thread and the server thread.
     */
    public final void closeServerSocket() {

        if ( serverSocket != null ) {
            if ( !serverSocket.isClosed() ) {
                try {
                    serverSocket.close();
                }
                catch(IOException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("IOException closing server socket: ").append(e.getMessage());
                }
                catch(Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Exception closing server socket: ").append(e.getMessage());
                }
            }
        }

        serverSocket = null;
    }

    /**
     * Same pattern as closeServerSocket for the accepted client socket; closing it also makes a
     * pending read on its stream fail.
     */
    public final void closeClientSocket() {

        if ( clientSocket != null ) {
            if ( !clientSocket.isClosed() ) {
                try {
                    clientSocket.close();
                }
                catch(IOException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("IOException closing socket: ").append(e.getMessage());
                }
                catch(Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Exception closing socket: ").append(e.getMessage());
                }
            }
        }

        clientSocket = null;
    }

    /**
     * Called when the activity is first created. This is where you should do all of your normal static set up:
     * create views, bind data to lists, and so on. This method is passed a Bundle object containing the
     * activity's previous state, if that state was captured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.comms);

        infoText = (TextView) findViewById(R.id.comms_info_text);
        infoText.setText("");
        ssidText = (TextView) findViewById(R.id.ssid_text);
        signalText = (TextView) findViewById(R.id.signal_text);
        localIpText = (TextView) findViewById(R.id.local_ip_addr_text);
        portEdit = (EditText) findViewById(R.id.ip_port_edit);

        // restore port
        Integer lastPort = CgAppPreferencesActivity.getWifiCommPort(this);
        portEdit.setText(lastPort.toString());

        defaultPortButton = (Button) findViewById(R.id.default_port_btn);
        defaultPortButton.setOnClickListener(defaultPortListener);
        enableWifiToggle = (ToggleButton) findViewById(R.id.enable_wifi_btn);
        enableWifiToggle.setOnClickListener(wifiToggleListener);
        settingsButton = (Button) findViewById(R.id.settings_btn);
        settingsButton.setOnClickListener(settingsListener);
        // The stored merge mode is used directly as the spinner position and is written back in
        // onDestroy.
        mergeModeSpinner = (Spinner) findViewById(R.id.merge_mode_spinner);
        ArrayAdapter<CharSequence> mergeModeAdapter = ArrayAdapter.createFromResource(
             this, R.array.merge_mode_display_options, android.R.layout.simple_spinner_item);

        mergeModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mergeModeSpinner.setAdapter(mergeModeAdapter);
        int mergeMode = CgAppPreferencesActivity.getMergeMode(this);
        mergeModeSpinner.setSelection(mergeMode);
        
        keepScreenOnBox = (CheckBox) findViewById(R.id.keep_screen_on_checkbox);
        keepScreenOnBox.setChecked(CgAppPreferencesActivity.getKeepCommsScreenOn(this));
        keepScreenOnBox.setOnCheckedChangeListener(keepScreenListener);
        // Applied directly because setChecked ran before the listener was attached, so the
        // listener did not fire for the restored value.
        setKeepScreenOn(keepScreenOnBox.isChecked());

        atSpeedText = getString(R.string.at_speed);

        settingsShortcuts = new SettingsShortcut[3];
        settingsShortcuts[0] = new SettingsShortcut(Settings.ACTION_WIFI_SETTINGS);
        settingsShortcuts[1] = new SettingsShortcut(Settings.ACTION_WIRELESS_SETTINGS);
        settingsShortcuts[2] = new SettingsShortcut(Settings.ACTION_SETTINGS);

        // The receiver is registered once per activity instance and removed in onDestroy; it stays
        // registered while the activity is paused.
        if ( wifiReceiver == null ) {
            IntentFilter filter = new IntentFilter();

            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            
            wifiReceiver = new WifiStateReceiver();
            registerReceiver(wifiReceiver, filter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.comms_menu, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        Toast toast = Toast.makeText(this, R.string.auto_logoff_on, Toast.LENGTH_SHORT);
        toast.show();

        // The merge mode and port are saved only here, so the values shown when the screen closes
        // are the ones restored by the next onCreate.
        CgAppPreferencesActivity.setMergeMode(this, mergeModeSpinner.getSelectedItemPosition());
        
        // save port for reuse
        if ( portEdit.getText().toString().length() > 0 ) {
            CgAppPreferencesActivity.setWifiCommPort(this, Integer.parseInt(portEdit.getText().toString()));
        }
        
        // Unregistering and nulling the receiver first makes any later updateWifiStatus return
        // immediately; stopServer then ends the server thread's loop.
        if ( wifiReceiver != null ) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

        stopServer();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.item_info:
                Intent intent = new Intent(this, CgInformationActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // onPause and onStop both clear the application's locked flag whenever this screen leaves
        // the foreground.
        CgApplication.getInstance().locked = false;
        
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        // Refreshing on every resume also covers the first display after onCreate, before any
        // Wi-Fi broadcast has arrived, and may start the server.
        updateWifiStatus();

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Toast toast = Toast.makeText(this, R.string.auto_logoff_off, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onStop() {
        CgApplication.getInstance().locked = false;
        
        super.onStop();
    }
}
