/*
 * Full-screen Android activity that sends short text commands to a bonded Bluetooth device named
 * "FreePlan2". Button taps, direction toggles and two sliders each write one command into the
 * shared btsendstr slot, overwriting any command not yet sent. A sender thread started from
 * onStart connects over RFCOMM and writes the slot every 100 ms, while a setup thread started from
 * onCreate fills the button table, waits for Bluetooth to be enabled and attaches the slider
 * listeners. onButtonClick depends on that table, so it finds an entry only after the setup thread
 * has run.
 */
package com.example.freeplan2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class MainActivity extends AppCompatActivity {
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Highest filled index in buttons; get_btn_info stops its scan based on this value.
     */
    int maxbutton;
    /**
     * On/off flags of the star and planet toggle buttons, flipped on each click.
     */
    Boolean Star_state = false, Planet_state = false;
    /**
     * Pick the sign in the move commands: true gives "+", false gives "-".
     */
    Boolean Star_Dir = true,  Planet_Dir = true;

    /**
     * Parsed with java.util.UUID.fromString each time an RFCOMM socket is created.
     */
    public String UUID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Only indices 0 to 5 are filled by the setup thread; the other slots stay null.
     */
    public button_info[] buttons = new button_info[40];
    public boolean first = false;
    /**
     * Set once the button table is filled and Bluetooth is on, so setup runs only once; stays
     * false after a NullPointerException so the next pass retries.
     */
    public boolean done = false;

    /**
     * True while the link is up; the sender loop runs only while it holds, and a write failure or
     * onDestroy clears it.
     */
    private boolean btconnection = false;
    private OutputStream btcmd = null;
    /**
     * Kept so that the write-error path and onDestroy can close the connected socket.
     */
    private BluetoothSocket btsocket = null;

    /**
     * Single pending-command slot. Each handler overwrites it, and the sender thread sends it and
     * then clears it unless a newer string was set meanwhile. Only the latest string set between
     * two sender passes is transmitted.
     */
    volatile String btsendstr = "";
    /**
     * compareAndSet here compares references, so the slot is cleared only if it still holds the
     * very String object that was sent.
     */
    private static final AtomicReferenceFieldUpdater<MainActivity, String> btsendslot =
            AtomicReferenceFieldUpdater.newUpdater(MainActivity.class, String.class, "btsendstr");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Sets up the button table once, then keeps re-attaching the slider listeners until the
        // activity is destroyed
        new Thread() {
            @Override
            public void run() {
                // Each pass ends with a 100 ms sleep, so setup and listener attachment repeat
                // about ten times a second until destroy.
                while (!isDestroyed()) {
                    if (!done) {
                        try {
                            // Each entry copies the view id and label text, starts off, and gets
                            // the index later sent in commands; for example button5 gets number 2,
                            // which produces ":PLo02#".
                            buttons[0] = new button_info();
                            buttons[0].Id = R.id.button3;
                            Button btn = findViewById(buttons[0].Id);
                            buttons[0].name = (String) btn.getText();
                            buttons[0].state = false;
                            buttons[0].number = 0;

                            buttons[1] = new button_info();
                            buttons[1].Id = R.id.button4;
                            btn = findViewById(buttons[1].Id);
                            buttons[1].name = (String) btn.getText();
                            buttons[1].state = false;
                            buttons[1].number = 1;

                            buttons[2] = new button_info();
                            buttons[2].Id = R.id.button5;
                            btn = findViewById(buttons[2].Id);
                            buttons[2].name = (String) btn.getText();
                            buttons[2].state = false;
                            buttons[2].number = 2;

                            buttons[3] = new button_info();
                            buttons[3].Id = R.id.button6;
                            btn = findViewById(buttons[3].Id);
                            buttons[3].name = (String) btn.getText();
                            buttons[3].state = false;
                            buttons[3].number = 3;

                            buttons[4] = new button_info();
                            buttons[4].Id = R.id.button7;
                            btn = findViewById(buttons[4].Id);
                            buttons[4].name = (String) btn.getText();
                            buttons[4].state = false;
                            buttons[4].number = 4;

                            buttons[5] = new button_info();
                            buttons[5].Id = R.id.button8;
                            btn = findViewById(buttons[5].Id);
                            buttons[5].name = (String) btn.getText();
                            buttons[5].state = false;
                            buttons[5].number = 5;

                            maxbutton = 5;

                            // If Bluetooth is off, launches the system enable request and polls
                            // every 100 ms until it is on or the activity is destroyed; listener
                            // setup waits meanwhile.
                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivity(enableBTIntent);
                                while (!mBluetoothAdapter.isEnabled() && !isDestroyed()) {
                                    try {
                                        sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            done = true;
                        } catch (NullPointerException e) {
                            // A NullPointerException here comes from a view that could not be
                            // found, so done stays false and the whole table is rebuilt on the
                            // next pass.
                            first = false;
                        }
                    }
                    // Each pass creates new listener objects that replace the ones attached on the
                    // previous pass.
                    SeekBar planets = findViewById(R.id.seekBar);
                    SeekBar stars = findViewById(R.id.seekBar2);
                    planets.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            String sign;
                            if (Planet_Dir) sign = "+";
                            else sign = "-";
                            // Example: Planet_Dir true and progress 250 give ":PMp+00250#", with
                            // %05d zero-padding to five digits.
                            btsendstr = String.format(":PMp%s%05d#",sign, seekBar.getProgress());

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    stars.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            String sign;
                            if (Star_Dir) sign = "+";
                            else sign = "-";
                            // Same format as the planet slider, with "s" in place of "p"; Star_Dir
                            // false and progress 7 give ":PMs-00007#".
                            btsendstr = String.format(":PMs%s%05d#",sign, seekBar.getProgress());
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }


    /**
     * For a non-empty string this returns str.getBytes() in the platform default charset; for an
     * empty string the loop never runs and the new 128-byte zero array is returned.
     */
    protected byte[] str_to_byte (String str) {
        byte[] tempval = new byte[128];

        for(int n = 0; n < str.length(); n++) {
            tempval = str.getBytes();
        }
        return tempval;
    }

    /**
     * Connects on a new thread only when no link exists, then keeps using the same thread as the
     * sender for as long as the link holds.
     */
    protected void start_connection() {
        new Thread(){
            @Override
            public void run() {

                String BTDevice = "FreePlan2";

                BluetoothSocket BTSocket = null;
                int len;
                if (!btconnection) {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        // Matches bonded devices by exact name; every device with that name is
                        // tried until one connects.
                        if (device.getName().equals(BTDevice)) {
                            int lpcnt = 0;
                            // Up to three attempts per device, 100 ms apart; the loop ends as soon
                            // as one connect succeeds.
                            while (!btconnection && lpcnt < 3) {
                                try {
                                    // A fresh socket is created for each attempt because a failed
                                    // one is closed in the catch below.
                                    BTSocket = device.createRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
                                    lpcnt++;
                                    sleep(100);
                                    BTSocket.connect();
                                    BTSocket.getInputStream();
                                    // The output stream and socket go into fields so the sender
                                    // loop, the error path and onDestroy share them.
                                    btcmd = BTSocket.getOutputStream();
                                    btsocket = BTSocket;
                                    btconnection = true;
                                } catch (IOException e) {
                                    try {
                                        BTSocket.close();
                                        BTSocket = null;
                                    } catch (IOException e2) {
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                }

                // Sends the pending command string every 100 ms
                while (btconnection) {
                    btconnection = true;
                    try {
                        // The slot is cleared only after a successful write. A command whose write
                        // throws IOException stays pending and is sent once the link is made again.
                        String cmd = btsendstr;
                        // The slot is read once so the length, the write and the compareAndSet all
                        // use the same string even if a handler overwrites the slot meanwhile.
                        len = cmd.length();
                        if (len > 0) {
                            // len counts chars, which equals the byte count because every command
                            // string is ASCII.
                            btcmd.write(cmd.getBytes(), 0,len);
                            // If a handler stored a new string during the write, this leaves it in
                            // place and it is sent on the next pass.
                            btsendslot.compareAndSet(MainActivity.this, cmd, "");
                        }
                        // Limits output to one command per 100 ms; slider values overwritten
                        // within that time are never sent.
                        sleep(100);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // The link is lost: it is closed and flagged down so that the next start
                        // connects again.
                        btconnection = false;
                        try {
                            btsocket.close();
                        } catch (IOException e2) {
                        }
                    } catch (InterruptedException e) {
                        // Interruption is only logged, and the loop carries on.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each return to the foreground starts another connection thread.
        start_connection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the sender thread and closes the link.
        btconnection = false;
        // btsocket is still null if no connection was ever made.
        if (btsocket != null) {
            try {
                btsocket.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        // Immersive full-screen mode
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Sticky immersive mode hides the status and navigation bars again after the user swipes
        // them into view.
        decorView.setSystemUiVisibility(uiOptions);
        getSupportActionBar().hide();
    }

    /**
     * Scans from index 0 and returns the first entry whose Id matches the view id; the button5 id
     * is found at index 2 after three checks. Returns null once the counter passes maxbutton + 1.
     */
    public button_info get_btn_info(int Id) {
        button_info btn = new button_info();
        int cnt = 0;
        boolean found = false;
        while (!found) {
            if(buttons[cnt].Id == Id) {
                btn = buttons[cnt];
                found = true;
            }
            cnt++;

            if (cnt > (maxbutton + 1)) {
                found = true;
                btn = null;
            }
        }
        return btn;
    }

    /**
     * Toggles the tapped button's stored state and colors and queues ":PLo" (on) or ":PLf" (off)
     * with its two-digit number; for example number 3 switching on gives ":PLo03#".
     */
    public void onButtonClick(View view) {

        Button btn;
        button_info btn_info;
        int Id = view.getId();
        btn_info = get_btn_info(Id);
        btn = findViewById(Id);

        // An entry that is on is switched off: black background, red text.
        if (btn_info.state) {
            btn.setBackgroundColor(getResources().getColor(R.color.black));
            btn.setTextColor(getResources().getColor(R.color.Text_Red));
            btn_info.state = false;
            btsendstr = String.format(":PLf%02d#",btn_info.number);
        }
        else {
            btn.setBackgroundColor(getResources().getColor(R.color.Dark_Red));
            btn.setTextColor(getResources().getColor(R.color.black));
            btn_info.state = true;
            btsendstr = String.format(":PLo%02d#",btn_info.number);
        }
    }

    /**
     * Toggles the star button between dark red (on, ":PSo#") and black (off, ":PSf#").
     */
    public void onStarClick(View view) {

        Button btn = findViewById(R.id.button);
        if (Star_state) {
            btn.setBackgroundColor(getResources().getColor(R.color.black));
            btn.setTextColor(getResources().getColor(R.color.Text_Red));
            Star_state = false;
            btsendstr = ":PSf#";
        }
        else {
            btn.setBackgroundColor(getResources().getColor(R.color.Dark_Red));
            btn.setTextColor(getResources().getColor(R.color.black));
            Star_state = true;
            btsendstr = ":PSo#";
        }
    }

    /**
     * Same toggle as the star button, using Planet_state and the ":PPo#" and ":PPf#" commands.
     */
    public void onPlanetClick(View view) {
        Button btn = findViewById(R.id.button2);

        if (Planet_state) {
            btn.setBackgroundColor(getResources().getColor(R.color.black));
            btn.setTextColor(getResources().getColor(R.color.Text_Red));
            Planet_state = false;
            btsendstr = ":PPf#";
        }
        else {
            btn.setBackgroundColor(getResources().getColor(R.color.Dark_Red));
            btn.setTextColor(getResources().getColor(R.color.black));
            Planet_state = true;
            btsendstr = ":PPo#";
        }

    }

    /**
     * Flips the planet direction and resends the move command at the current slider position, so
     * the change applies without moving the slider.
     */
    public void onPlanetDirectionClick(View view) {
        SeekBar planets = findViewById(R.id.seekBar);

        Button btn = findViewById(R.id.button9);

        if (Planet_Dir) {
            btn.setText("-");
            Planet_Dir = false;
        } else {
            btn.setText("+");
            Planet_Dir = true;
        }
        // The new button label supplies the sign; switching from "+" at progress 120 gives
        // ":PMp-00120#".
        btsendstr = String.format(":PMp%s%05d#",btn.getText(), planets.getProgress());
    }

    /**
     * Star counterpart of onPlanetDirectionClick, using Star_Dir, the second slider and the ":PMs"
     * prefix.
     */
    public void onStarDirectionClick(View view) {
        SeekBar stars = findViewById(R.id.seekBar2);

        Button btn = findViewById(R.id.button10);
        if (Star_Dir) {
            btn.setText("-");
            Star_Dir = false;
        } else {
            btn.setText("+");
            Star_Dir = true;
        }
        btsendstr = String.format(":PMs%s%05d#",btn.getText(), stars.getProgress());
    }
}
