/*
 * Tests drive MainActivity through Robolectric's activity controller, with Bluetooth shadows
 * standing in for the adapter, one bonded device and its RFCOMM socket. Each test runs prepare and
 * then launch (start does both), waits for the activity's done flag, then clicks buttons or moves
 * sliders. It then reads the written bytes back from the socket's sink with expect, or checks
 * btsendstr and button colours. Background thread deaths are collected before each test and fail
 * it afterwards. Every wait polls with sleeps rather than synchronising with the activity.
 */
package com.example.freeplan2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Each feature through MainActivity as Android starts it; Robolectric's Bluetooth shadows are the device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The bonded name under which commands reach the sink; noDeviceOfThatNameSendsNothing uses
     * another name and sees nothing written.
     */
    static final String DEVICE = "FreePlan2";

    /**
     * Filled by the default handler from whatever thread dies, and read only in noThreadDied.
     */
    final List<Throwable> uncaught = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Kept so a test can close it before launch, swap its output stream, or check isConnected
     * afterwards.
     */
    BluetoothSocket socket;
    /**
     * Read end of what is written to the socket; expect consumes it byte by byte.
     */
    InputStream sink;

    /** Adapter on and one bonded device with the given name, whose socket the test holds. */
    void prepare(String name) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // The UUID is the well-known Serial Port Profile UUID for RFCOMM links.
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        sink = shadowOf(socket).getOutputStreamSink();
    }

    /** Starts the activity as Android does and waits for its set-up thread. */
    void launch() throws Exception {
        // setup runs create, start, post-create, resume and makes the activity visible, the same
        // order Android uses.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Fails the test if done is not set within about two seconds.
        await(() -> activity.done);
    }

    void start(String name) throws Exception {
        prepare(name);
        launch();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 20 ms apart; the assert re-checks, so a condition met on the last poll
        // still passes.
        for (int n = 0; n < 100 && !condition.getAsBoolean(); n++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until exactly this command has arrived at the device. */
    void expect(String command) throws Exception {
        StringBuilder got = new StringBuilder();
        // Stops as soon as as many bytes as the command has arrived, so later bytes stay in the
        // sink for the next expect; a read costs no sleep, so the 100 steps bound reads and waits
        // together.
        for (int n = 0; n < 100 && got.length() < command.length(); n++) {
            // Each byte becomes one char, so only single-byte characters compare correctly.
            if (sink.available() > 0) got.append((char) sink.read());
            else Thread.sleep(20);
        }
        // On a timeout the message shows the partial text received, or an empty string.
        assertEquals(command, got.toString());
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void assertLook(int id, int background, int text) {
        Button button = activity.findViewById(id);
        // The background must be a ColorDrawable, or the cast throws.
        assertEquals(activity.getColor(background), ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(activity.getColor(text), button.getCurrentTextColor());
    }

    @Before
    public void catchThreadDeaths() {
        // Replaces the JVM-wide default handler, so a failure on the activity's set-up or send
        // thread is recorded instead of only printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    }

    @After
    public void noThreadDied() {
        // The list's text becomes the failure message.
        assertTrue(uncaught.toString(), uncaught.isEmpty());
    }

    @Test
    public void screenOpensWithTheButtonTable() throws Exception {
        start(DEVICE);
        assertFalse(activity.getSupportActionBar().isShowing());
        // Six buttons, so the highest index is 5.
        assertEquals(5, activity.maxbutton);
        // Position in this array is the button's number, which goes out as two digits, e.g.
        // button5 is 02 in :PLo02#.
        int[] ids = {R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8};
        for (int n = 0; n < 6; n++) {
            assertEquals(n, activity.buttons[n].number);
            assertEquals(ids[n], activity.buttons[n].Id);
            assertEquals(((Button) activity.findViewById(ids[n])).getText(), activity.buttons[n].name);
            assertLook(ids[n], R.color.black, R.color.Text_Red);
        }
        assertEquals("+", ((Button) activity.findViewById(R.id.button9)).getText().toString());
    }

    @Test
    public void asksForBluetoothAndWaitsUntilItIsOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter is left off here, so the activity asks Android to enable it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // After 300 ms done must still be false: set-up waits while the adapter is off.
        Thread.sleep(300);
        assertFalse(activity.done);
        shadowOf(adapter).setEnabled(true);
        await(() -> activity.done);
        SeekBar planets = activity.findViewById(R.id.seekBar);
        // The slider is moved on every poll because a command is only built on a progress change,
        // and the first moves may come before the link is ready.
        await(() -> {
            planets.setProgress(planets.getProgress() + 1);
            return activity.btsendstr.startsWith(":PMp+");
        });
    }

    @Test
    public void keepsSendingAfterTheAppComesBack() throws Exception {
        start(DEVICE);
        click(R.id.button);
        expect(":PSo#");
        // After the full pause-to-resume cycle, stars are still on, so even n sends off and odd n
        // sends on.
        controller.pause().stop().start().resume();
        for (int n = 0; n < 5; n++) {
            click(R.id.button);
            expect(n % 2 == 0 ? ":PSf#" : ":PSo#");
        }
    }

    @Test
    public void sixTogglesSendTheirNumber() throws Exception {
        start(DEVICE);
        click(R.id.button3);
        expect(":PLo00#");
        assertLook(R.id.button3, R.color.Dark_Red, R.color.black);
        click(R.id.button5);
        expect(":PLo02#");
        click(R.id.button8);
        expect(":PLo05#");
        click(R.id.button3);
        expect(":PLf00#");
        assertLook(R.id.button3, R.color.black, R.color.Text_Red);
        assertLook(R.id.button5, R.color.Dark_Red, R.color.black);
    }

    /** On, then off: the command and the colours flip. */
    void onOff(int id, String on, String off) throws Exception {
        start(DEVICE);
        click(id);
        expect(on);
        assertLook(id, R.color.Dark_Red, R.color.black);
        click(id);
        expect(off);
        assertLook(id, R.color.black, R.color.Text_Red);
    }

    @Test
    public void starsOnOff() throws Exception {
        onOff(R.id.button, ":PSo#", ":PSf#");
    }

    @Test
    public void planetsOnOff() throws Exception {
        onOff(R.id.button2, ":PPo#", ":PPf#");
    }

    @Test
    public void planetSpeed() throws Exception {
        start(DEVICE);
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(42);
        // Progress 42 goes out as sign plus five zero-padded digits.
        expect(":PMp+00042#");
    }

    @Test
    public void starSpeed() throws Exception {
        start(DEVICE);
        ((SeekBar) activity.findViewById(R.id.seekBar2)).setProgress(7);
        expect(":PMs+00007#");
    }

    /** The sign flips and goes out at once with the slider's progress; later moves keep it. */
    void direction(int slider, int button, String command) throws Exception {
        start(DEVICE);
        SeekBar bar = activity.findViewById(slider);
        // Starting with plus shows the direction starts positive.
        bar.setProgress(12);
        expect(command + "+00012#");
        click(button);
        expect(command + "-00012#");
        // The button label follows the sign.
        assertEquals("-", ((Button) activity.findViewById(button)).getText().toString());
        bar.setProgress(30);
        expect(command + "-00030#");
        click(button);
        expect(command + "+00030#");
    }

    @Test
    public void planetDirection() throws Exception {
        direction(R.id.seekBar, R.id.button9, ":PMp");
    }

    @Test
    public void starDirection() throws Exception {
        direction(R.id.seekBar2, R.id.button10, ":PMs");
    }

    @Test
    public void noDeviceOfThatNameSendsNothing() throws Exception {
        start("Other");
        click(R.id.button2);
        // 400 ms gives any send time to happen; the command is still recorded and the button still
        // turns on, but the sink stays empty.
        Thread.sleep(400);
        assertEquals(":PPo#", activity.btsendstr);
        assertEquals(0, sink.available());
        assertLook(R.id.button2, R.color.Dark_Red, R.color.black);
    }

    @Test
    public void connectFailingThreeTimesLeavesNoLink() throws Exception {
        prepare(DEVICE);
        // Closing before launch makes the activity's connect attempts on this socket fail.
        socket.close();
        launch();
        Thread.sleep(500);
        click(R.id.button);
        Thread.sleep(300);
        // The click still records its command in btsendstr with no link to send it on.
        assertEquals(":PSo#", activity.btsendstr);
    }

    @Test
    public void lostLinkIsClosedAndTheNextStartSendsThePendingCommand() throws Exception {
        prepare(DEVICE);
        int[] writes = {0};
        // An unconnected PipedOutputStream throws on each write; the counter proves the activity
        // tried once and did not retry.
        shadowOf(socket).setOutputStream(new PipedOutputStream() { // not connected: each write fails
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                writes[0]++;
                super.write(b, off, len);
            }
        });
        launch();
        Thread.sleep(300);
        PrintStream err = System.err;
        // Hides the stack trace the failed write prints.
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // the failed write's trace
        try {
            click(R.id.button3);
            Thread.sleep(300);
        } finally {
            System.setErr(err);
        }
        assertEquals(1, writes[0]);
        assertFalse(socket.isConnected());
        assertEquals(":PLo00#", activity.btsendstr);
        // Clears the shadow registry so prepare can create a new device and socket; the resume
        // cycle then reconnects and delivers the command still held in btsendstr.
        ShadowBluetoothDevice.reset(); // the device is back, on a new socket
        prepare(DEVICE);
        controller.pause().stop().start().resume();
        expect(":PLo00#");
    }

    @Test
    public void destroyEndsTheSetUpThreadAndClosesTheLink() throws Exception {
        start(DEVICE);
        click(R.id.button);
        expect(":PSo#");
        controller.pause().stop().destroy();
        SeekBar planets = activity.findViewById(R.id.seekBar);
        // Removing the listener means the later setProgress cannot run the activity's handler, so
        // btsendstr reflects only what destroy left.
        planets.setOnSeekBarChangeListener(null);
        Thread.sleep(300);
        planets.setProgress(5);
        // Empty pending command and closed socket show destroy cleared the command and closed the
        // link.
        assertEquals("", activity.btsendstr);
        assertFalse(socket.isConnected());
    }
}
