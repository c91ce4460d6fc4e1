/*
 * Drives DeviceActivity under Robolectric against the Pendant object. Pendant records every
 * command written to characteristic one in pendant.writes and answers each status read from its
 * own fields. connect() opens the activity for ADDRESS, reports the link as up and advances the
 * main looper so the delayed handshake steps run. Each test then checks the command bytes sent,
 * the pendant's state and the views. The idle lengths, such as 1999 then 1 ms after a button and
 * 499 then 1 ms after link loss, fix the activity's close delays to the millisecond.
 */
package com.cylavel.blependant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylavel.blependant.pendant.Pendant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    /**
     * The same address goes into the intent extra and into the Pendant constructor, so the GATT
     * link the activity opens reaches this pendant.
     */
    static final String ADDRESS = "C4:7F:51:00:00:01";

    Pendant pendant;
    ActivityController<DeviceActivity> controller;
    DeviceActivity activity;

    @Before
    public void pendantInRange() {
        // Passing 2 puts two standard services first, so the pendant's own service sits at index
        // two. The test with 1 shows what happens when it does not.
        pendant = new Pendant(ADDRESS, 2);
    }

    /**
     * Builds the activity as MainActivity starts it, with "btAddress" set. setup() carries it
     * through create, start and resume.
     */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("btAddress", ADDRESS);
        controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        activity = controller.get();
    }

    private void connect() {
        open();
        // The link must come up after open(), because linkUp acts on the GATT link the activity
        // opened last.
        pendant.linkUp();
        idle(3000);
    }

    /**
     * Runs every main-looper task that falls due while the clock moves on by millis, including
     * delayed posts.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private byte[] lastWrite() {
        return pendant.writes.get(pendant.writes.size() - 1);
    }

    @Test
    public void handshakeSendsPasswordThenTimeThenReadsEveryStatus() {
        // before drops its nanoseconds because the time command carries whole seconds only, while
        // after keeps them. For example, before 10:00:00.7 becomes 10:00:00, so a sent 10:00:00
        // still passes the !isBefore check.
        LocalTime before = LocalTime.now().withNano(0);
        connect();
        LocalTime after = LocalTime.now();

        assertTrue(ShadowToast.showedToast("Connected successfully!"));
        // The password command, 0 then 9, must be the first write. It is also the only write that
        // unlocks the pendant.
        assertArrayEquals(new byte[] {0, 9}, pendant.writes.get(0));
        byte[] time = pendant.writes.get(1);
        // The time command is 2 followed by hour, minute and second.
        assertEquals(2, time[0]);
        LocalTime sent = LocalTime.of(time[1], time[2], time[3]);
        assertTrue(!sent.isBefore(before) && !sent.isAfter(after));
        assertTrue(pendant.unlocked);
        // The shown time must match what was sent, so the display comes from the read that follows
        // the sync.
        assertEquals(String.format("Time: %02d:%02d", time[1], time[2]), text(R.id.textViewTime));
        // The pendant's default programme "STR" is shown by its long name, and its default name
        // "Pendant" fills the name field.
        assertEquals("Stress", text(R.id.textViewProgram));
        assertEquals("Pendant", text(R.id.editTextName));
    }

    @Test
    public void handshakeLeavesTheTimeAloneWhenAutoSyncIsOff() {
        // This uses the same preference file and key that SetupActivity writes. commit() stores
        // the value before connect() creates the activity that reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.example.blependant", Context.MODE_PRIVATE)
                .edit().putBoolean("autoSync", false).commit();
        connect();

        // No write starts with 2, so the pendant keeps its own 09:05.
        for (byte[] write : pendant.writes) {
            assertTrue(write[0] != 2);
        }
        assertEquals("Time: 09:05", text(R.id.textViewTime));
    }

    @Test
    public void statusShowsWhatThePendantHolds() {
        pendant.deviceType = 5;
        pendant.battery = 1;
        pendant.level = 10;
        pendant.prgx = 4;
        pendant.programme = "GBM";
        pendant.cycleDay = 10;
        pendant.cycleLength = 28;
        pendant.startDay = 2;
        pendant.startHour = 6;
        pendant.startMinute = 5;
        pendant.lastPersonalised = 1;
        pendant.name = "Ann";
        connect();

        assertEquals("Sensitive", text(R.id.textViewDeviceType));
        assertEquals(R.drawable.battery1icon, shadowOf(activity.findViewById(R.id.battery).getBackground()).getCreatedFromResId());
        // A level of 10 and a PRGx of 4 must both select position 4, which fixes how each value
        // maps to a spinner row.
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spinnerLevel)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spinnerPRGx)).getSelectedItemPosition());
        assertEquals("Gallbladder meridian", text(R.id.textViewProgram));
        assertEquals("10 of 28", text(R.id.textViewCycleDay));
        assertEquals("06:05 tomorrow", text(R.id.textViewWillRunAt));
        assertEquals("Yesterday", text(R.id.textViewPersonalised));
        assertEquals("Ann", text(R.id.editTextName));
    }

    @Test
    public void settingsItemOpensSetupWithTheDetailsOfCharacteristicTwo() {
        // 0xc3 and 0xa9 lie above 0x7f, so the expected "c3-a9" checks that the bytes are shown as
        // unsigned lowercase hex.
        pendant.serial = new int[] {0xc3, 0xa9, 0x56, 0x78, 0x9a};
        pendant.resets = 12;
        connect();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent setupIntent = shadowOf(activity).getNextStartedActivity();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();

        assertEquals("c3-a9-56-78-9a", ((TextView) setup.findViewById(R.id.textViewSerialString)).getText().toString());
        // Firmware, batch, therapy version and distributor come from the pendant's defaults (1.2,
        // 3, 2.5 and 7). Only serial and resets are set by this test.
        assertEquals("1.2", ((TextView) setup.findViewById(R.id.textViewFirmwareVersion)).getText().toString());
        assertEquals("12", ((TextView) setup.findViewById(R.id.textViewResetsString)).getText().toString());
        assertEquals("3", ((TextView) setup.findViewById(R.id.textViewBatchNumberString)).getText().toString());
        assertEquals("2.5", ((TextView) setup.findViewById(R.id.textViewTherapyVersionString)).getText().toString());
        assertEquals("7", ((TextView) setup.findViewById(R.id.textViewDistributorCodeString)).getText().toString());
        assertEquals("1.0.0", ((TextView) setup.findViewById(R.id.textViewAppVersionString)).getText().toString());
        // The home (up) item must finish SetupActivity.
        shadowOf(setup).clickMenuItem(android.R.id.home);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void levelSpinnerWritesTheLevelAndRereads() {
        connect();
        ((Spinner) activity.findViewById(R.id.spinnerLevel)).setSelection(3);
        idle(3000);

        // Spinner position 3 is sent as level 4, in the command {5, 4}. After the read that
        // follows, the spinner still shows position 3.
        assertArrayEquals(new byte[] {5, 4}, lastWrite());
        assertEquals(4, pendant.level);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinnerLevel)).getSelectedItemPosition());
        assertTrue(ShadowToast.showedToast("Update successful"));
    }

    @Test
    public void prgxSpinnerWritesThePrgx() {
        connect();
        ((Spinner) activity.findViewById(R.id.spinnerPRGx)).setSelection(3);
        idle(3000);

        // Unlike the level, the PRGx position is written as it stands: position 3 gives {6, 3}.
        assertArrayEquals(new byte[] {6, 3}, lastWrite());
        assertEquals(3, pendant.prgx);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinnerPRGx)).getSelectedItemPosition());
    }

    @Test
    public void commandsQueuedBehindAnOperationInFlightKeepTheirOwnBytes() {
        connect();
        // Setting isProcessing by hand makes both spinner writes queue behind an operation that
        // looks in flight. The draining that follows then shows that each queued command keeps its
        // own value, and that the level is not sent with the PRGx bytes or the other way round.
        activity.isProcessing = true;
        ((Spinner) activity.findViewById(R.id.spinnerLevel)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.spinnerPRGx)).setSelection(3);
        idle(100);
        // The operation in flight ends as onCharacteristicRead ends it
        activity.isProcessing = false;
        activity.processReadWriteQueue();
        idle(3000);

        assertEquals(4, pendant.level);
        assertEquals(3, pendant.prgx);
    }

    @Test
    public void enterInTheNameFieldRenamesThePendant() {
        connect();
        EditText name = (EditText) activity.findViewById(R.id.editTextName);
        name.setText("Ann");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Enter sends the name at once: 3, the UTF-8 bytes, then a trailing 3.
        assertArrayEquals(new byte[] {3, 'A', 'n', 'n', 3}, lastWrite());
        // The field is emptied before the reread, so "Ann" can only come back from the pendant's
        // value.
        name.setText("");
        idle(3000);

        assertEquals("Ann", pendant.name);
        assertEquals("Ann", text(R.id.editTextName));
    }

    /**
     * The command is written during the click itself. The activity finishes exactly 2000 ms later,
     * not at 1999, and says "Disconnected". Destroying it must close the GATT link.
     */
    private void pressAndClose(int buttonId, byte[] command) {
        connect();
        activity.findViewById(buttonId).performClick();
        assertArrayEquals(command, lastWrite());
        idle(1999);
        assertFalse(activity.isFinishing());
        idle(1);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast("Disconnected"));
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.bluetoothGatt).isClosed());
    }

    @Test
    public void personaliseWritesItAndCloses() {
        pressAndClose(R.id.buttonPersonalise, new byte[] {4, 1});
        // Personalising sets the day count to 0, which reads as "Today".
        assertEquals(0, pendant.lastPersonalised);
        assertEquals("Today", text(R.id.textViewPersonalised));
    }

    @Test
    public void sleepWritesItAndCloses() {
        pressAndClose(R.id.buttonSleep, new byte[] {7});
        assertTrue(pendant.asleep);
    }

    @Test
    public void exitEndsTheSessionAndCloses() {
        pressAndClose(R.id.buttonExit, new byte[] {1, 1});
        // The exit command {1, 1} ends the pendant's session.
        assertFalse(pendant.unlocked);
    }

    @Test
    public void exitBeforeServiceDiscoveryStillCloses() {
        // Without linkUp, services are never discovered, yet the exit button alone still finishes
        // the activity after 2000 ms, and nothing is written.
        open();
        activity.findViewById(R.id.buttonExit).performClick();
        idle(2000);

        assertTrue(activity.isFinishing());
        assertTrue(pendant.writes.isEmpty());
    }

    @Test
    public void linkLostAfterHandshakeSaysDisconnectedAndCloses() {
        connect();
        pendant.linkDown();
        // After a handshake, link loss shows its toast at once and finishes the activity 500 ms
        // later.
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        idle(499);
        assertFalse(activity.isFinishing());
        idle(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceWithoutThePendantServiceAtIndexTwoGetsNoPasswordAndFails() {
        // With one standard service, the pendant's service sits at index one. The activity then
        // sends no password, and a later link loss reads "Connection failed" rather than
        // "Disconnected".
        pendant = new Pendant(ADDRESS, 1);
        connect();
        assertTrue(pendant.writes.isEmpty());

        pendant.linkDown();
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        idle(500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateToastOnlyWhenACounterRisesAfterTheFirstRead() {
        connect();
        // The handshake's own reads must not count as an update.
        assertFalse(ShadowToast.showedToast("Update successful"));

        activity.readAll();
        idle(1000);
        // Rereading with unchanged counters gives no toast either.
        assertFalse(ShadowToast.showedToast("Update successful"));

        pendant.battery = 0;
        // Only the counter rise brings the toast; the battery change alone would not. The new
        // battery level is shown as well.
        pendant.counterTwo++;
        activity.readAll();
        idle(1000);
        assertTrue(ShadowToast.showedToast("Update successful"));
        assertEquals(R.drawable.battery0icon, shadowOf(activity.findViewById(R.id.battery).getBackground()).getCreatedFromResId());
    }

    @Test
    public void emptyValueIsReadAgainAndShortDataOrAFailedReadIsDropped() {
        connect();
        pendant.name = "Bob";
        // An empty value for characteristic four makes the activity read it again, which picks up
        // "Bob".
        activity.processDataCharFour(new byte[0]);
        assertEquals("Bob", text(R.id.editTextName));

        String time = text(R.id.textViewTime);
        String program = text(R.id.textViewProgram);
        // Three bytes are too few for characteristics two and three, so these values and the
        // failed read must all leave the views unchanged.
        activity.processDataCharTwo(new byte[] {9, 1, 2});
        activity.processDataCharThree(new byte[] {9, 1, 2});
        BluetoothGatt gatt = activity.bluetoothGatt;
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt,
                new BluetoothGattCharacteristic(activity.CHARACTERISTIC_TWO, 0, 0), BluetoothGatt.GATT_FAILURE);
        idle(100);
        assertEquals(time, text(R.id.textViewTime));
        assertEquals(program, text(R.id.textViewProgram));
    }

    @Test
    public void lastPersonalisedWords() {
        connect();
        // 0 reads as "Today", 1 as "Yesterday" and 127 as "Never"; any other count n reads as "n
        // days ago".
        int[] counts = {0, 1, 127, 5};
        String[] words = {"Today", "Yesterday", "Never", "5 days ago"};
        for (int i = 0; i < counts.length; i++) {
            pendant.lastPersonalised = counts[i];
            activity.readAll();
            idle(1000);
            assertEquals(words[i], text(R.id.textViewPersonalised));
        }
    }
}
