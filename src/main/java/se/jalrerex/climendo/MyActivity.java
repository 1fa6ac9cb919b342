/*
 * Displays test_layout and, on every resume, an indefinite Snackbar anchored to that layout's
 * view.
 */
package se.jalrerex.climendo;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

import se.jalrerex.climendo_basic.R;

public class MyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
    }

    @Override protected void onResume() {
        super.onResume();


        // LENGTH_INDEFINITE keeps the bar until dismissed; every resume creates another one.
        Snackbar.make(findViewById(R.id.test_layout), "shit", Snackbar.LENGTH_INDEFINITE).show();
    }
}
