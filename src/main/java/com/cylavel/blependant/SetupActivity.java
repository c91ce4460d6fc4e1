/*
 * Shows device details handed in through the launching Intent's string extras, plus a switch for
 * the auto-sync setting. The switch reads its starting state from a private SharedPreferences file
 * and writes each change back under the same "autoSync" key, so the choice persists between
 * launches. The action bar's up arrow closes the screen.
 */
package com.cylavel.blependant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class SetupActivity extends AppCompatActivity {

    /**
     * Held as a field so the switch listener can still write to it after onCreate returns.
     */
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        // Shows the up arrow, whose android.R.id.home press is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Switch autoSyncSwitch = (Switch) findViewById(R.id.switchAutoSyncTime);
        TextView serialTv = (TextView) findViewById(R.id.textViewSerialString);
        TextView firmwareTv = (TextView) findViewById(R.id.textViewFirmwareVersion);
        TextView resetsTv = (TextView) findViewById(R.id.textViewResetsString);
        TextView batchNumberTv = (TextView) findViewById(R.id.textViewBatchNumberString);
        TextView therapyVersionTv = (TextView) findViewById(R.id.textViewTherapyVersionString);
        TextView distributorCodeTv = (TextView) findViewById(R.id.textViewDistributorCodeString);
        TextView appVersionTv = (TextView) findViewById(R.id.textViewAppVersionString);

        serialTv.setText(getIntent().getStringExtra("serial"));
        firmwareTv.setText(getIntent().getStringExtra("softwareVersion"));
        resetsTv.setText(getIntent().getStringExtra("resets"));
        batchNumberTv.setText(getIntent().getStringExtra("batchNumber"));
        therapyVersionTv.setText(getIntent().getStringExtra("therapyVersion"));
        distributorCodeTv.setText(getIntent().getStringExtra("distributorCode"));
        appVersionTv.setText("1.0.0");

        sharedPreferences = this.getSharedPreferences("com.example.blependant", Context.MODE_PRIVATE);
        // An absent key yields true, so the switch starts on until the user turns it off.
        boolean booleanAutoSync = sharedPreferences.getBoolean("autoSync", true);

        // The state is set before the listener is attached, so loading it does not trigger a write
        // back.
        autoSyncSwitch.setChecked(booleanAutoSync);
        autoSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked){
                    // The stored value always equals the switch's new state; commit writes it
                    // synchronously.
                    sharedPreferences.edit().putBoolean("autoSync", true).commit();
                } else {
                    sharedPreferences.edit().putBoolean("autoSync", false).commit();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Ends this activity, returning to the one below it in the back stack.
                finish();
                break;
        }
        // Super is still called after finish for every item, including home.
        return super.onOptionsItemSelected(item);
    }
}
