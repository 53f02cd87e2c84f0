/*
 * Entry screen whose whole content is one button; its click starts GooglePlayServicesActivity, and
 * MainActivity stays beneath it on the back stack.
 */
package batu.digital.taxidyoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One button that opens the meter, which starts a trip by itself.
        Button btnStart = new Button(this);
        btnStart.setText(R.string.btn_start_location_updates);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, GooglePlayServicesActivity.class));
            }
        });
        // The button is the root content view, which MeterLauncher relies on when it clicks child
        // 0 of android.R.id.content.
        setContentView(btnStart);
    }
}
