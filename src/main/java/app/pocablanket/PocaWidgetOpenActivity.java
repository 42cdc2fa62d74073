/*
 * Confirms opening a widget link: the "link" extra is shown in a dialog, and Open sends it to
 * MainActivity as an ACTION_VIEW intent. Dismissing the dialog by either button finishes the
 * activity.
 */
package app.pocablanket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks whether to open the widget card's link; Open hands it to MainActivity.
 */
public class PocaWidgetOpenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String link = getIntent().getStringExtra("link");
        // The explicit component keeps the view intent inside this app.
        new AlertDialog.Builder(this)
                .setTitle(R.string.open_link)
                .setMessage(link)
                .setPositiveButton(R.string.open, (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link), this, MainActivity.class)))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
