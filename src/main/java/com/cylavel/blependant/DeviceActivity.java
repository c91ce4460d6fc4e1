/*
 * Connects over Bluetooth LE to the device whose address arrives in the launching intent, unlocks
 * it with a write to characteristic one, then reads characteristics two to four and shows their
 * parsed fields in this screen's views. Android's GATT client handles one outstanding operation at
 * a time, so every read and write goes through one FIFO queue that starts the next item only after
 * onCharacteristicRead or onCharacteristicWrite reports the previous one. The control path runs
 * from onCreate (connect) to onConnectionStateChange (discover), then onServicesDiscovered
 * (unlock, optional clock sync, first reads), and each later successful write schedules a fresh
 * readAll so the views follow the device. The spinners, the name field and the buttons each encode
 * a command byte followed by its arguments and write it to characteristic one. Fields parsed from
 * characteristic two are also stored in passIntent for the settings screen.
 */
package com.cylavel.blependant;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Time;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * State here is shared between the GATT callback thread and the main thread. The queue methods are
 * synchronized on this activity, while the flags and counters are plain fields.
 */
public class DeviceActivity extends AppCompatActivity {

    // Connect to device
    String deviceAddress;
    /**
     * The default adapter, used in onCreate only to turn the address into a BluetoothDevice.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * The single GATT client, created in onCreate and closed in onDestroy. Every read, write and
     * getService lookup in this class goes through it.
     */
    BluetoothGatt bluetoothGatt;

    // Service and characteristics
    UUID SERVICE_UUID = UUID.fromString("4d696372-6f63-6869-702d-524e34383730");
    /**
     * Characteristic one is the command channel: every write in this class targets it, and
     * processReadWriteQueue treats any queued item with this UUID as a write.
     */
    UUID CHARACTERISTIC_ONE = UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c501");
    /**
     * Characteristics two to four are only ever read here. onCharacteristicRead sends their values
     * to processDataCharTwo, processDataCharThree and processDataCharFour.
     */
    UUID CHARACTERISTIC_TWO = UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c502");
    UUID CHARACTERISTIC_THREE = UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c503");
    UUID CHARACTERISTIC_FOUR = UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c504");

    // String forms of characteristics
    final String CHARACTERISTIC_ONE_STRING = String.valueOf(CHARACTERISTIC_ONE);
    /**
     * These are precomputed so processReadWriteQueue can choose the operation with a string
     * comparison against String.valueOf(characteristic.getUuid()), which yields the same canonical
     * lower-case form.
     */
    final String CHARACTERISTIC_TWO_STRING = String.valueOf(CHARACTERISTIC_TWO);
    final String CHARACTERISTIC_THREE_STRING = String.valueOf(CHARACTERISTIC_THREE);
    final String CHARACTERISTIC_FOUR_STRING = String.valueOf(CHARACTERISTIC_FOUR);

    // Intent to pass to setupActivity
    Intent passIntent;

    // Booleans to manage data flow
    public boolean isProcessing = false;         // Processing a characteristic
    /**
     * Cleared only by onServicesDiscovered once the expected service is matched. The disconnect
     * branch reads it to choose between the "disconnected" and "connection failed" messages.
     */
    public boolean connectionFailed = true;      // Stays true until the expected service is found

    // Write and read data queue manager
    public Queue processingQueue = new LinkedList();
    // Payloads of the queued writes, in the same order
    Queue writeValueQueue = new LinkedList();

    // Shared preferences
    SharedPreferences sharedPreferences;

    // Boolean to determine if first time entered DeviceActivity
    public boolean firstTime = true;

    // Bits to manage notifications
    public int charUpdateTwo = 0;
    /**
     * These hold the highest first-byte value seen per characteristic. A read whose first byte is
     * larger counts as an update, and the value is stored so the same value does not count twice.
     * Example: the stored value is 3 and a read brings 4, so a toast is shown and 4 is stored; a
     * later 4 shows nothing.
     */
    public int charUpdateThree = 0;
    public int charUpdateFour = 0;

    // Toast to display on notification
    Toast updateToast;

    // Callback for events on connection to gatt profile
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // The connection attempt started by connectGatt in onCreate reports here. Nothing is
            // read or written until onServicesDiscovered confirms the expected service.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("", "Connected to GATT client.");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(DeviceActivity.this, "Connected successfully!", Toast.LENGTH_SHORT).show();
                    }
                });
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("", "Disconnected from GATT client");
                // This branch runs on any disconnect: a dropped link, a failed first connection,
                // or the disconnect posted by the buttons. It shows one of two messages and then
                // closes the screen.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (connectionFailed == false) {
                            Toast.makeText(DeviceActivity.this, R.string.disconnected, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(DeviceActivity.this, R.string.connectionFailed, Toast.LENGTH_LONG).show();
                        }
                        // The Handler is created inside the UI-thread runnable, so it binds to the
                        // main looper and finish() runs there 500 ms later.
                        Handler pause = new Handler();
                        Runnable disconnectAction = new Runnable() {
                            public void run() {
                                finish();
                            }
                        };
                        pause.postDelayed(disconnectAction, 500);
                    }
                });

            } else if(newState == BluetoothProfile.STATE_DISCONNECTING) {
                // Holds this callback thread for one second before returning.
                SystemClock.sleep(1000L);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery queues nothing and leaves connectionFailed true, so a later
            // disconnect reports a connection failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> newServices = gatt.getServices();
                // The device is recognised by the third service in discovery order. With fewer
                // than three services newUUID is null, equals() returns false, and the device is
                // only logged: nothing is written and the link stays up.
                UUID newUUID = newServices.size() > 2 ? newServices.get(2).getUuid() : null;
                if (SERVICE_UUID.equals(newUUID)) {
                    // processFirstChars returns only after writePassword's one-second sleep, so
                    // connectionFailed is cleared after that delay.
                    processFirstChars();
                    connectionFailed = false;
                } else {
                    Log.d("PendantApp", "This is not a proper device!");
                }
            }
        }

        // Processing characteristics on read
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A status check comes first because the value is only parsed on GATT_SUCCESS.
            byte[] data = characteristic.getValue();
            // UUIDs are compared by their string forms. Only successful reads of characteristics
            // two to four are parsed; a failed read, whose value may be null, or a read from any
            // other characteristic is dropped, but the queue still advances.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Nothing to parse
            } else if (String.valueOf(characteristic.getUuid()).equals(String.valueOf(CHARACTERISTIC_TWO))) {
                processDataCharTwo(data);
            } else if (String.valueOf(characteristic.getUuid()).equals(String.valueOf(CHARACTERISTIC_THREE))) {
                processDataCharThree(data);
            } else if (String.valueOf(characteristic.getUuid()).equals(String.valueOf(CHARACTERISTIC_FOUR))) {
                processDataCharFour(data);
            }

            // Read next in queue
            isProcessing = false;
            // Clearing isProcessing before this call is what lets the next queued item start;
            // without it the queue would stop after the first read.
            processReadWriteQueue();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The queue moves on first, so queued reads and writes proceed while the follow-up
            // read below is still waiting.
            isProcessing = false;
            processReadWriteQueue();
            // If not first time - read again in characteristics
            final int btStatus = status;
            runOnUiThread(new Runnable() {
                public void run() {
                    Handler pause = new Handler();
                    Runnable action = new Runnable() {
                        public void run() {
                            if ( (btStatus == BluetoothGatt.GATT_SUCCESS) && !firstTime) {
                                readAll();
                            }
                        }
                    };
                    pause.postDelayed(action, 500);
                }
            });
        }
    };

    // Skip the update toast on the first read of each characteristic
    public boolean firstCharTwo = true;
    /**
     * These suppress the update toast for the first increase of each characteristic's first byte.
     * If the first read brings 0, nothing is larger than the stored 0, so the flag stays true and
     * the first later increase is the one kept silent.
     */
    public boolean firstCharThree = true;
    public boolean firstCharFour = true;

    // Level and PRGx selectors
    Spinner levelSelector;
    /**
     * These are bound in onCreate for the listeners. processDataCharThree looks the same spinners
     * up again with findViewById when it sets their adapters and selections.
     */
    Spinner prgxSelector;

    // Empty text view for device name
    EditText nameText;

    // Text view for device type
    public TextView deviceType;

    // Whether the spinner adapters still need to be set
    public boolean firstTimeSelector = true;

    // Buttons
    Button btnExit;
    /**
     * Each of these buttons queues one command on characteristic one and then disconnects and
     * closes the screen two seconds later.
     */
    Button btnSleep;
    Button btnPersonalise;

    /**
     * onCreate wires the whole screen and starts the connection. The device is taken from the
     * "btAddress" intent extra, and the GATT result arrives later in bluetoothGattCallback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // Get the Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get Bluetooth address
        String btAddress = this.getIntent().getStringExtra("btAddress");
        deviceAddress = btAddress;

        // Initialize intent to pass to setupActivity
        passIntent = new Intent(this, SetupActivity.class);

        // Initialize sharedPreferences
        sharedPreferences = getSharedPreferences("com.example.blependant", Context.MODE_PRIVATE);

        // Instantiate device and connect
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // autoConnect is false, so this is a single direct connection attempt. Its outcome,
        // success or failure, comes back through onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback);

        // Initialize updateToast
        updateToast = Toast.makeText(this, "Update successful", Toast.LENGTH_SHORT);

        // Initialize buttons
        btnExit = (Button) findViewById(R.id.buttonExit);
        btnSleep = (Button) findViewById(R.id.buttonSleep);
        btnPersonalise = (Button) findViewById(R.id.buttonPersonalise);

        // Initialize level and prgx selectors
        levelSelector = (Spinner) findViewById(R.id.spinnerLevel);
        prgxSelector = (Spinner) findViewById(R.id.spinnerPRGx);

        // Initialize nameText
        nameText = (EditText) findViewById(R.id.editTextName);

        // Initialize deviceType text view
        deviceType = (TextView) findViewById(R.id.textViewDeviceType);

        // Handle on click listeners for each button
        btnExit.setOnClickListener(new View.OnClickListener() {
            // Queues the end-session write {1, 1}, then disconnects and finishes two seconds later
            // so the queue has time to send it. If endBtSession returns early because the service
            // is absent, only the disconnect and finish happen. finish() leads to onDestroy, which
            // closes the client.
            @Override
            public void onClick(View v) {
                endBtSession();
                Handler pause = new Handler();
                Runnable action = new Runnable() {
                    public void run() {
                        bluetoothGatt.disconnect();
                        finish();
                    }
                };
                pause.postDelayed(action, 2000);
            }
        });

        // Same pattern as Exit, but the queued payload is the single byte {7}.
        btnSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepDevice();
                Handler pause = new Handler();
                Runnable action = new Runnable() {
                    public void run() {
                        bluetoothGatt.disconnect();
                        finish();
                    }
                };
                pause.postDelayed(action, 2000);
            }
        });

        // Same pattern as Exit, with the payload {4, 1} from personaliseDevice.
        btnPersonalise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personaliseDevice();
                Handler pause = new Handler();
                Runnable action = new Runnable() {
                    public void run() {
                        bluetoothGatt.disconnect();
                        finish();
                    }
                };
                pause.postDelayed(action, 2000);
            }
        });

        // Spinner position maps to the level byte 0, 1, 2, 4 or 10. processDataCharThree maps the
        // device's level back to a position with the inverse table, so both tables must change
        // together.
        levelSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                byte[] levelValue = new byte[1];
                switch (pos) {
                    case 0:
                        levelValue[0] = (byte) 0;
                        changeLevelOnDevice(levelValue);
                        break;
                    case 1:
                        levelValue[0] = (byte) 1;
                        changeLevelOnDevice(levelValue);
                        break;
                    case 2:
                        levelValue[0] = (byte) 2;
                        changeLevelOnDevice(levelValue);
                        break;
                    case 3:
                        // Example: position 3 writes {5, 4}; a later read of level 4 selects
                        // position 3 again.
                        levelValue[0] = (byte) 4;
                        changeLevelOnDevice(levelValue);
                        break;
                    case 4:
                        levelValue[0] = (byte) 10;
                        changeLevelOnDevice(levelValue);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Here the position and the byte are equal (0 to 4), sent as {6, position}. Any other
        // position writes nothing.
        prgxSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                byte[] prgx = new byte[1];
                switch (pos) {
                    case 0:
                        prgx[0] = (byte) 0;
                        changePrgx(prgx);
                        break;
                    case 1:
                        prgx[0] = (byte) 1;
                        changePrgx(prgx);
                        break;
                    case 2:
                        prgx[0] = (byte) 2;
                        changePrgx(prgx);
                        break;
                    case 3:
                        prgx[0] = (byte) 3;
                        changePrgx(prgx);
                        break;
                    case 4:
                        prgx[0] = (byte) 4;
                        changePrgx(prgx);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The name is sent on the Enter key-down event only. Returning true consumes that event,
        // while the key-up and other keys fall through to normal EditText handling.
        nameText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    updateNameOnDevice(nameText.getText().toString());
                    flag = true;
                }
                return flag;
            }
        });

    }


    // Called when app is not visible anymore
    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (sharedPreferences.getBoolean("autoSync", true)) {
        }
    }


    // Called when the screen goes, by any path; frees the GATT client that connectGatt registered
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases the client that connectGatt registered, whichever path ended the screen.
        bluetoothGatt.close();
    }


    // Called to process characteristic one after connection
    public void processFirstChars () {
        // This is the first step after the service is matched; all later reads follow from
        // writePassword.
        writePassword();
    }


    // Called to read all characteristics except char One
    public void readAll () {
        // Read the characteristics after a delay
        runOnUiThread(new Runnable() {
            // The three reads are posted one second later on the main looper. Each read() only
            // enqueues, so they go out one at a time in the order two, three, four.
            public void run() {
                Handler pause = new Handler();
                Runnable action = new Runnable() {
                    public void run() {
                        // getService and getCharacteristic are looked up again each time rather
                        // than cached. Services are only known after discovery.
                        BluetoothGattCharacteristic btCharacteristicTwo = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_TWO);
                        read(btCharacteristicTwo);
                        BluetoothGattCharacteristic btCharacteristicThree = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_THREE);
                        read(btCharacteristicThree);
                        BluetoothGattCharacteristic btCharacteristicFour = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_FOUR);
                        read(btCharacteristicFour);
                    }
                };
                pause.postDelayed(action, 1000);
            }
        });
    }


    // Processing events for characteristic two
    public void processDataCharTwo (byte[] data) {
        // Initialize characteristic in case we need to read it again
        BluetoothGattCharacteristic btCharacteristicTwo = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_TWO);
        // Check to see if it is valid data
        if (data.length == 0) {
            // An empty value is requeued as a read of the same characteristic. It goes to the back
            // of the queue, behind anything already waiting.
            read(btCharacteristicTwo);
        } else {
            // Get String form of data
            String dataString = new String(data, Charset.forName("ISO-8859-1"));
            // Offsets 0 to 16 are read below, so anything shorter than 17 bytes is dropped before
            // indexing.
            if (dataString.length() < 17) {
                Log.d("PendantApp", "Characteristic two data too short");
                return;
            }

            // Get notification bit
            Integer notificationBit = Character.codePointAt(dataString, 0);
            // This is the update check shared by all three parsers: the first byte is compared
            // with charUpdateTwo.
            if (notificationBit > charUpdateTwo) {
                charUpdateTwo = notificationBit;
                if (!firstCharTwo) {
                    updateToast.show();
                } else {
                    firstCharTwo = false;
                }
            }

            // Initialize serial number variables
            Integer serialNumOne  = Character.codePointAt(dataString, 1);
            // Bytes 1 to 5 are printed in unpadded hex and joined by dashes. Example: 0x1F, 0x02,
            // 0xAB, 0x00, 0x10 gives "1f-2-ab-0-10".
            Integer serialNumTwo  = Character.codePointAt(dataString, 2);
            Integer serialNumThree  = Character.codePointAt(dataString, 3);
            Integer serialNumFour  = Character.codePointAt(dataString, 4);
            Integer serialNumFive  = Character.codePointAt(dataString, 5);
            // Assign values to a new string variable called serialOne, two, three, four and five
            String serialOne = Integer.toHexString(serialNumOne);
            String serialTwo = Integer.toHexString(serialNumTwo);
            String serialThree = Integer.toHexString(serialNumThree);
            String serialFour = Integer.toHexString(serialNumFour);
            String serialFive = Integer.toHexString(serialNumFive);
            // Concatenate into a string
            String serialNumber = serialOne + "-" + serialTwo + "-" + serialThree + "-" + serialFour + "-" + serialFive;
            // Pass in via intent
            passIntent.putExtra("serial", serialNumber);

            // Get device type
            int deviceCode  = Character.codePointAt(dataString, 6);
            // This local shadows the deviceType field. Codes other than 4 and 5 leave it null, and
            // that null is what the UI runnable passes to setText.
            String deviceType = null;
            switch(deviceCode) {
                case 4:
                    deviceType = "Circadian Balance";
                    break;
                case 5:
                    deviceType = "Sensitive";
                    break;
            }

            final String finalDeviceString = deviceType;

            // Get distributor code
            int distributorCode  = Character.codePointAt(dataString, 7);
            // The values stored in passIntent are decimal strings of single bytes. They are read
            // by whatever opens passIntent from the options menu.
            String distributorString = new String(String.valueOf(distributorCode));
            // Set distributorCode in intent
            passIntent.putExtra("distributorCode", distributorString);

            // Get batch number
            int batchNumber = Character.codePointAt(dataString, 8);
            String batchString = new String(String.valueOf(batchNumber));
            // Set batchNumber in intent
            passIntent.putExtra("batchNumber", batchString);

            // Get software version
            int softwareVersion = Character.codePointAt(dataString, 9);
            // Bytes 9 and 10 form "major.minor" with no padding. Example: 3 and 12 give "3.12".
            // Bytes 11 and 12 form the therapy version the same way.
            String softwareVersionStringOne = new String(String.valueOf(softwareVersion));
            int softwareVersionTwo = Character.codePointAt(dataString, 10);
            String softwareVersionTwoString = new String(String.valueOf(softwareVersionTwo));
            // Set software version in intent
            passIntent.putExtra("softwareVersion", softwareVersionStringOne + "." + softwareVersionTwoString);

            // Get therapy version
            int therapyVersionOne = Character.codePointAt(dataString, 11);
            String therapyVersionOneString = new String(String.valueOf(therapyVersionOne));
            int therapyVersionTwo = Character.codePointAt(dataString, 12);
            String therapyVersionTwoString = new String(String.valueOf(therapyVersionTwo));
            // Set therapy version in intent
            passIntent.putExtra("therapyVersion", therapyVersionOneString + "." + therapyVersionTwoString);

            // Get number of resets
            int numberOfResets = Character.codePointAt(dataString, 13);
            String numberOfResetsString = new String(String.valueOf(numberOfResets));
            passIntent.putExtra("resets", numberOfResetsString);

            // Get battery
            final int batteryLevel = Character.codePointAt(dataString, 14);
            // Byte 14 only selects an icon below. Levels 4 and 5 share one image, and any value
            // outside 0 to 5 falls back to the empty icon.
            Log.d("Battery", String.valueOf(batteryLevel));

            // Get time
            int timeHours = Character.codePointAt(dataString, 15);
            String timeHoursString;
            // Hours and minutes are zero-padded to two digits. Example: bytes 9 and 5 give "Time:
            // 09:05".
            if (timeHours < 10) {
                timeHoursString = "0" + String.valueOf(timeHours);
            } else {
                timeHoursString = new String(String.valueOf(timeHours));
            }
            int timeMinutes = Character.codePointAt(dataString, 16);
            String timeMinutesString;
            if (timeMinutes < 10) {
                timeMinutesString = "0" + String.valueOf(timeMinutes);
            } else {
                timeMinutesString = new String(String.valueOf(timeMinutes));
            }
            final String finalTime = "Time: " + timeHoursString + ":" + timeMinutesString;

            Log.d("Time", timeHoursString + ":" + timeMinutesString);

            // Update UI thread for UI views
            runOnUiThread(new Runnable() {
                // Views may only be changed on the main thread, so the parsed values are captured
                // in final locals and applied here.
                public void run() {
                    TextView deviceType = (TextView) findViewById(R.id.textViewDeviceType);
                    deviceType.setText(finalDeviceString);
                    ImageView batteryImage = (ImageView) findViewById(R.id.battery);
                    switch(batteryLevel){
                        case 0:
                            batteryImage.setBackground(getResources().getDrawable(R.drawable.battery0icon));
                            break;
                        case 1:
                            batteryImage.setBackground(getResources().getDrawable(R.drawable.battery1icon));
                            break;
                        case 2:
                            batteryImage.setBackground(getResources().getDrawable(R.drawable.battery2icon));
                            break;
                        case 3:
                            batteryImage.setBackground(getResources().getDrawable(R.drawable.battery3icon));
                            break;
                        case 4:
                            batteryImage.setBackground(getResources().getDrawable(R.drawable.battery45icon));
                            break;
                        case 5:
                            batteryImage.setBackground(getResources().getDrawable(R.drawable.battery45icon));
                            break;
                        default:
                            batteryImage.setBackground(getResources().getDrawable(R.drawable.battery0icon));
                            Log.d("App", "Default battery");
                            break;
                    }
                    TextView time = (TextView) findViewById(R.id.textViewTime);
                    time.setText(finalTime);
                }
            });
        }
    }


    // Processing events for characteristic three
    public void processDataCharThree (byte[] data) {
        // Initialize characteristic in case we need to read it again
        BluetoothGattCharacteristic btCharacteristicThree = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_THREE);
        // Check to see if it is valid data
        if (data.length == 0) {
            read(btCharacteristicThree);
        } else {
            // Get String form of data
            String dataString = new String(data, Charset.forName("ISO-8859-1"));
            // Offsets 0 to 11 are read below, so at least 12 bytes are required.
            if (dataString.length() < 12) {
                Log.d("PendantApp", "Characteristic three data too short");
                return;
            }

            // Get notification bit
            Integer notificationBit = Character.codePointAt(dataString, 0);
            if (notificationBit > charUpdateThree) {
                charUpdateThree = notificationBit;
                if (!firstCharThree) {
                    updateToast.show();
                } else {
                    firstCharThree = false;
                }
            }

            // Variable that we need to display
            String backProgram;
            final int level;
            final int prgx;

            // Get backgroundProgramme
            String backgroundProgramme;

            // Get level
            level = Character.codePointAt(dataString, 1);

            // Bytes 2 to 4 hold a three-character program code. A known code is replaced by its
            // localized string, and an unknown code is shown as received.
            backgroundProgramme = dataString.substring(2, 5);

            String GBM = getString(R.string.gb_meridian);
            String GBM1 = "GBM";
            String LVM = getString(R.string.lv_meridian);
            String LVM1 = "LVM";
            String LUM = getString(R.string.lu_meridian);
            String LUM1 = "LUM";
            String LIM = getString(R.string.li_meridian);
            String LIM1 = "LIM";
            String STM = getString(R.string.st_meridian);
            String STM1 = "STM";
            String SPM = getString(R.string.sp_meridian);
            String SPM1 = "SPM";
            String HTM = getString(R.string.ht_meridian);
            String HTM1 = "HTM";
            String SIM = getString(R.string.si_meridian);
            String SIM1 = "SIM";
            String BLM = getString(R.string.bl_meridian);
            String BLM1 = "BLM";
            String KIM = getString(R.string.ki_meridian);
            String KIM1 = "KIM";
            String HPM = getString(R.string.hp_meridian);
            String HPM1 = "HPM";
            String THM = getString(R.string.th_meridian);
            String THM1 = "THM";
            String WKE = getString(R.string.morning);
            String WKE1 = "WKE";
            String RCH = getString(R.string.recharge);
            String RCH1 = "RCH";
            String P1D = getString(R.string.personalsed_one);
            String P1D1 = "P1D";
            String P2I = getString(R.string.personalsed_two);
            String P2I1 = "P2I";
            String STR = getString(R.string.stress_prg);
            String STR1 = "STR";
            String P3T = getString(R.string.personalsed_three);
            String P3T1 = "P3T";
            String EMF = getString(R.string.emf);
            String EMF1 = "EMF";
            String SLP = getString(R.string.sleep_prg);
            String SLP1 = "SLP";
            String ESR = getString(R.string.esr);
            String ESR1 = "ESR";
            String ALN = getString(R.string.aln);
            String ALN1 = "ALN";
            String ERT = getString(R.string.ert);
            String ERT1 = "ERT";

            if (backgroundProgramme.equals(GBM1)) {
                backProgram = GBM;           // GALLBLADDER MERIDIAN
            } else if (backgroundProgramme.equals(LVM1)) {
                backProgram = LVM;       // LIVER MERIDIAN
            } else if (backgroundProgramme.equals(LUM1)) {
                backProgram = LUM;           // LUNG MERIDIAN
            } else if (backgroundProgramme.equals(LIM1)) {
                backProgram = LIM;          // LARGE INTESTINE MERIDIAN
            } else if (backgroundProgramme.equals(STM1)) {
                backProgram = STM;               // STOMACH MERIDIAN
            } else if (backgroundProgramme.equals(SPM1)) {
                backProgram = SPM;           // SPLEEN MERIDIAN
            } else if (backgroundProgramme.equals(HTM1)) {
                backProgram = HTM;               // HEART MERIDIAN
            } else if (backgroundProgramme.equals(SIM1)) {
                backProgram = SIM;           // SMALL INTESTINE MERIDIAN
            } else if (backgroundProgramme.equals(BLM1)) {
                backProgram = BLM;           // BLADDER MERIDIAN
            } else if (backgroundProgramme.equals(KIM1)) {
                backProgram = KIM;           // KIDNEY MERIDIAN
            } else if (backgroundProgramme.equals(HPM1)) {
                backProgram = HPM;           // HEART PROTECTOR MERIDIAN
            } else if (backgroundProgramme.equals(THM1)) {
                backProgram = THM;           // TRIPLE HEATER MERIDIAN
            } else if (backgroundProgramme.equals(WKE1)) {
                backProgram = WKE;
            } else if (backgroundProgramme.equals(RCH1)) {
                backProgram = RCH;          // RECHARGE
            } else if (backgroundProgramme.equals(P1D1)) {
                backProgram = P1D;
            } else if (backgroundProgramme.equals(P2I1)) {
                backProgram = P2I;
            } else if (backgroundProgramme.equals(STR1)) {
                backProgram = STR;             // STRESS
            } else if (backgroundProgramme.equals(P3T1)) {
                backProgram = P3T;
            } else if (backgroundProgramme.equals(EMF1)) {
                backProgram = EMF;               // EMF
            } else if (backgroundProgramme.equals(SLP1)) {
                backProgram = SLP;             // SLEEP
            } else if (backgroundProgramme.equals(ESR1)) {
                backProgram = ESR;
            } else if (backgroundProgramme.equals(ALN1)) {
                backProgram = ALN;
            } else if (backgroundProgramme.equals(ERT1)) {
                backProgram = ERT;
            } else {
                backProgram = backgroundProgramme;
            }

            // Final value for UI update
            final String backProgramDisplay = backProgram;

            // Get current day
            int currentDay = Character.codePointAt(dataString,5 );
            String currentDayString = new String(String.valueOf(currentDay));
            // Get of cycle days
            int ofCycleDays = Character.codePointAt(dataString, 6);
            String ofCycleDaysString = new String(String.valueOf(ofCycleDays));
            // Concatenate
            final String cycleDay = currentDayString + " " + getString(R.string.of) + " " + ofCycleDaysString;

            // Get program start day and time
            int programStartDay = Character.codePointAt(dataString, 7);
            int programStartDayNormal;
            // The current day is folded into the start-day range: 8 to 14 subtract 7, 15 and above
            // subtract 14, and 0 to 7 stay as they are. Example: 10 gives 3, so a start-day byte
            // of 3 shows "today" and any other value shows "tomorrow".
            if (currentDay > 7 && currentDay < 15) {
                programStartDayNormal = currentDay - 7;
            } else if (currentDay >= 14) {
                programStartDayNormal = currentDay - 14;
            } else {
                programStartDayNormal = currentDay;
            }
            String programStartDayString;
            if (programStartDay == programStartDayNormal) {
                programStartDayString = getString(R.string.today);
            } else {
                programStartDayString = getString(R.string.tomorrow);
            }
            // Bytes 8 and 9 are the start hour and minute, zero-padded. Example: 6 and 30 give
            // "06:30" followed by the day word.
            int programStartHour = Character.codePointAt(dataString, 8);
            String programStartHourString;
            if (programStartHour < 10) {
                programStartHourString = "0" + String.valueOf(programStartHour);
            } else {
                programStartHourString = String.valueOf(programStartHour);
            }
            int programStartMinute = Character.codePointAt(dataString, 9);
            String programStartMinuteString;
            if (programStartMinute < 10) {
                programStartMinuteString = "0" + String.valueOf(programStartMinute);
            } else {
                programStartMinuteString = String.valueOf(programStartMinute);
            }
            // Get final display string
            final String backgroundProgramStartString = programStartHourString + ":" + programStartMinuteString + " " + programStartDayString;

            // Get last personalised
            int lastPersonalised = Character.codePointAt(dataString, 10);
            String lastPersonalisedString;
            // 0 means today, 1 means yesterday, and 127 means no value. Any other number N is
            // shown as "N" followed by the localized days-ago text.
            switch (lastPersonalised) {
                case 0:
                    lastPersonalisedString = getString(R.string.todayPersonalise);
                    break;
                case 1:
                    lastPersonalisedString = getString(R.string.yesterday);
                    break;
                case 127:
                    lastPersonalisedString = getString(R.string.no_value);
                    break;
                default:
                    lastPersonalisedString = String.valueOf(lastPersonalised) + " " + getString(R.string.days_ago);
                    break;
            }
            final String lastPersonalisedStringFinal = lastPersonalisedString;

            // Get prgx
            prgx = Character.codePointAt(dataString, 11);

            runOnUiThread(new Runnable() {
                public void run() {
                    String[] levelSpinnerStrings = getResources().getStringArray(R.array.levelArray);
                    Spinner levelSelector = (Spinner) findViewById(R.id.spinnerLevel);
                    ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(DeviceActivity.this, android.R.layout.simple_spinner_dropdown_item, levelSpinnerStrings);
                    String[] prgxSpinnerStrings = getResources().getStringArray(R.array.prgxArray);
                    Spinner prgxSelector = (Spinner) findViewById(R.id.spinnerPRGx);
                    ArrayAdapter<String> prgxAdapter = new ArrayAdapter<String>(DeviceActivity.this, android.R.layout.simple_spinner_dropdown_item, prgxSpinnerStrings);

                    // The adapters are set only on the first parse, so later reads change only the
                    // selection and keep the same adapter objects.
                    if (firstTimeSelector) {
                        levelSelector.setAdapter(levelAdapter);
                        prgxSelector.setAdapter(prgxAdapter);
                        firstTimeSelector = false;
                    }

                    // Set selection of level spinner
                    switch(level) {
                        case 0:
                            levelSelector.setSelection(0);
                            break;
                        case 1:
                            levelSelector.setSelection(1);
                            break;
                        case 2:
                            levelSelector.setSelection(2);
                            break;
                        case 4:
                            levelSelector.setSelection(3);
                            break;
                        case 10:
                            levelSelector.setSelection(4);
                            break;
                    }

                    // Set selection of prgx spinner
                    switch(prgx) {
                        case 0:
                            prgxSelector.setSelection(0);
                            break;
                        case 1:
                            prgxSelector.setSelection(1);
                            break;
                        case 2:
                            prgxSelector.setSelection(2);
                            break;
                        case 3:
                            prgxSelector.setSelection(3);
                            break;
                        case 4:
                            prgxSelector.setSelection(4);
                            break;
                    }

                    TextView backgroundProgramme = (TextView) findViewById(R.id.textViewProgram);
                    backgroundProgramme.setText(backProgramDisplay);

                    TextView cycleDayText = (TextView) findViewById(R.id.textViewCycleDay);
                    cycleDayText.setText(cycleDay);

                    TextView backgroundProgramStart = (TextView) findViewById(R.id.textViewWillRunAt);
                    backgroundProgramStart.setText(backgroundProgramStartString);

                    TextView lastPersonalised = (TextView) findViewById(R.id.textViewPersonalised);
                    lastPersonalised.setText(lastPersonalisedStringFinal);
                }
            });
        }

    }

    /**
     * Parses characteristic four: the first byte is the update counter and the rest is the device
     * name.
     */
    public void processDataCharFour (byte[] data) {
        // Initialize characteristic in case we need to read it again
        BluetoothGattCharacteristic btCharacteristicFour = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_FOUR);
        // Check to see if it is valid data
        if (data.length == 0) {
            read(btCharacteristicFour);
        } else {
            // Get name as is
            String name = new String(data);

            // Get notification bit
            String dataString = new String(data, Charset.forName("ISO-8859-1"));
            Integer notificationBit = Character.codePointAt(dataString, 0);
            Log.d("Not", String.valueOf(notificationBit));
            if (notificationBit > charUpdateFour) {
                charUpdateFour = notificationBit;
                if (!firstCharFour) {
                    updateToast.show();
                } else {
                    firstCharFour = false;
                }
            }

            // This drops the first decoded character, which holds the counter byte, and shows the
            // rest as the name.
            name = name.substring(1);
            final String nameText = name;
            runOnUiThread(new Runnable() {
                public void run() {
                    EditText nameEditText = (EditText) findViewById(R.id.editTextName);
                    nameEditText.setText(nameText);
                }
            });
        }
    }


    // Called after connecting to write password
    private void writePassword () {
        // Get write data
        byte[] command = {0};
        byte[] value = {9};

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(command);
            outputStream.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outputStream.toByteArray();

        // Initialize characteristic to write to first byte
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_ONE);
        // The payload is set on the shared characteristic-one object, and write() copies the
        // reference into writeValueQueue when it is queued. A later command's setValue on the same
        // object therefore does not change what this write sends.
        characteristic.setValue(data);

        // Delay for 1 second
        try {
            // This blocks the calling thread, here the GATT callback thread from
            // onServicesDiscovered, for one second before the write is queued.
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Write to characteristic
        Log.d("App", "Writing password");
        write(characteristic);
        // This is cleared as soon as the write is queued, before its callback arrives. From then
        // on, every successful write leads to readAll.
        firstTime = false;

        // Read the characteristics after a delay
        runOnUiThread(new Runnable() {
            public void run() {
                Handler pause = new Handler();
                Runnable action = new Runnable() {
                    public void run() {
                        // Sync the time if autoSync is enabled
                        if (sharedPreferences.getBoolean("autoSync", true)) {
                            settingCurrentTime();
                        }
                        // Read other characteristics
                        BluetoothGattCharacteristic btCharacteristicTwo = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_TWO);
                        read(btCharacteristicTwo);
                        BluetoothGattCharacteristic btCharacteristicThree = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_THREE);
                        read(btCharacteristicThree);
                        BluetoothGattCharacteristic btCharacteristicFour = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_FOUR);
                        read(btCharacteristicFour);
                    }
                };
                pause.postDelayed(action, 1000);
            }
        });
    }


    // Called when exit button is pressed
    public void endBtSession () {
        // Write 01 01 to character one to end session
        // Get write data
        byte[] command = {1};
        byte[] value = {1};

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(command);
            outputStream.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outputStream.toByteArray();

        // Before discovery, or on a device without the service, there is nothing to write to
        if (bluetoothGatt.getService(SERVICE_UUID) == null) {
            return;
        }
        // Initialize characteristic to write to first byte
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_ONE);
        characteristic.setValue(data);

        // Write to characteristic
        write(characteristic);
    }


    // Called when sleep button is pressed
    public void sleepDevice () {
        // Unlike the other commands, this is a single byte with no argument.
        byte[] command = {7};
        // Before discovery, or on a device without the service, there is nothing to write to
        if (bluetoothGatt.getService(SERVICE_UUID) == null) {
            return;
        }
        // Initialize characteristic to write to first byte
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_ONE);
        characteristic.setValue(command);

        // Write to characteristic
        write(characteristic);
    }


    /**
     * Queues a write whose payload must already be set with setValue. Several commands share the
     * one characteristic-one object, so the payload is queued with it and set again when the write
     * starts.
     */
    public synchronized void write (BluetoothGattCharacteristic characteristic) {
        // Each write adds one entry to both queues, while read() adds only to processingQueue.
        // processReadWriteQueue polls writeValueQueue only for characteristic-one items, so the
        // payloads stay paired with their writes as long as characteristic one is never passed to
        // read().
        processingQueue.add(characteristic);
        writeValueQueue.add(characteristic.getValue());
        // Process the queue
        processReadWriteQueue();

    }


    /**
     * Enqueues a read and tries to start it. It starts at once only if nothing is in flight;
     * otherwise it waits for the current callback.
     */
    public synchronized void read (BluetoothGattCharacteristic characteristic) {
        processingQueue.add(characteristic);
        // Process the queue
        processReadWriteQueue();
    }


    /**
     * Starts the next queued GATT operation, but only if none is in flight. isProcessing is
     * cleared only in onCharacteristicRead and onCharacteristicWrite, so each read or write
     * started here must end in one of those callbacks before the queue moves on. Characteristic
     * one is always written and characteristics two to four are always read, so a queued item's
     * UUID decides the operation; a write sends the payload queued with it. Callbacks and delayed
     * reads reach the queue from different threads, so it is used under the activity's lock.
     */
    public synchronized void processReadWriteQueue () {
        if (!isProcessing && processingQueue.size() != 0) {
            isProcessing = true;
            // poll() removes the head of the FIFO, so operations run in the order they were
            // queued, across all callers.
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) processingQueue.poll();
            String characteristicString = String.valueOf(characteristic.getUuid());
            if (characteristicString.equals(CHARACTERISTIC_ONE_STRING)) {
                // writeCharacteristic sends whatever value the object holds, so the payload saved
                // at queue time is restored here, just before the write.
                characteristic.setValue((byte[]) writeValueQueue.poll());
                bluetoothGatt.writeCharacteristic(characteristic);
            } else if (characteristicString.equals(CHARACTERISTIC_TWO_STRING)) {
                bluetoothGatt.readCharacteristic(characteristic);
            } else if (characteristicString.equals(CHARACTERISTIC_THREE_STRING)) {
                bluetoothGatt.readCharacteristic(characteristic);
            } else if (characteristicString.equals(CHARACTERISTIC_FOUR_STRING)) {
                bluetoothGatt.readCharacteristic(characteristic);
            }
        }
    }


    public void personaliseDevice () {
        // Get write data
        byte[] command = {4};
        // Sends {4, 1} when the Personalise button is pressed, under the same service check as the
        // other button commands.
        byte[] value = {1};

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(command);
            outputStream.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outputStream.toByteArray();

        // Before discovery, or on a device without the service, there is nothing to write to
        if (bluetoothGatt.getService(SERVICE_UUID) == null) {
            return;
        }
        // Initialize characteristic to write to first byte
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_ONE);
        characteristic.setValue(data);

        // Write to characteristic
        write(characteristic);
    }


    /**
     * Example: changeLevelOnDevice({10}) queues {5, 10}. The Log call reads level[0], so the array
     * must hold at least one byte.
     */
    public void changeLevelOnDevice (byte[] level) {
        // Update level on device
        byte[] command = {5};
        Log.d("Level", String.valueOf(level[0]));
        // Get write array

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(command);
            outputStream.write(level);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outputStream.toByteArray();

        // Initialize characteristic to write to first byte
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_ONE);
        characteristic.setValue(data);

        // Write to characteristic
        write(characteristic);
    }


    /**
     * Example: changePrgx({2}) queues {6, 2}. The payload holds only the first byte plus whatever
     * the array holds, in order.
     */
    public void changePrgx (byte[] prgx) {
        // Update PRGx on device
        byte[] command = {6};
        // Get write array

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(command);
            outputStream.write(prgx);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outputStream.toByteArray();

        // Initialize characteristic to write to first byte
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_ONE);
        characteristic.setValue(data);

        // Write to characteristic
        write(characteristic);
    }


    // Called in writePassword
    public void settingCurrentTime () {
        Log.d("App", "updating time");
        // Write current time to characteristic one
        int hour = new Time(System.currentTimeMillis()).getHours();
        int minute = new Time(System.currentTimeMillis()).getMinutes();
        int seconds = new Time(System.currentTimeMillis()).getSeconds();

        byte[] command = {2};
        byte[] hours = {(byte) hour};
        byte[] minutes = {(byte) minute};
        byte[] second = {(byte) seconds};

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(command);
            outputStream.write(hours);
            outputStream.write(minutes);
            outputStream.write(second);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outputStream.toByteArray();

        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_ONE);

        characteristic.setValue(data);

        // Write to characteristic
        write(characteristic);

        // Read characteristic two again after a delay
        runOnUiThread(new Runnable() {
            public void run() {
                Handler pause = new Handler();
                Runnable action = new Runnable() {
                    public void run() {
                        BluetoothGattCharacteristic btCharacteristicTwo = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_TWO);
                        Log.d("app", "reading again");
                        read(btCharacteristicTwo);
                    }
                };
                pause.postDelayed(action, 1500);
            }
        });
    }


    public void updateNameOnDevice (String name) {
        byte[] command = {3};
        // The name is framed by the command byte at both ends. Example: "Ann" in the default
        // charset becomes {3, 65, 110, 110, 3}.
        byte[] nameBytes = name.getBytes();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(command);
            outputStream.write(nameBytes);
            outputStream.write(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outputStream.toByteArray();

        // Before discovery, or on a device without the service, there is nothing to write to
        if (bluetoothGatt.getService(SERVICE_UUID) == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_ONE);

        characteristic.setValue(data);

        // Write to characteristic
        write(characteristic);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }


    /**
     * The settings item opens SetupActivity with passIntent. It carries the fields parsed from
     * characteristic two only after at least one successful read of it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(passIntent);
        }

        return super.onOptionsItemSelected(item);
    }

}
