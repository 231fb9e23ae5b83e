/*
 * Builds the activation screen from the stored license state. It reads the status once in
 * onCreate, switches the title and intro text when an activation has expired, and shows the device
 * id from the store. The copy, chat and activate buttons all use the same LicenseStore instance. A
 * successful activation opens MainActivity and finishes this screen, while a failure shows an
 * inline error. askOnWhatsApp tries three ways to send the message and stops at the first that
 * starts.
 */
package com.microchip.printshop;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.microchip.printshop.license.License;
import com.microchip.printshop.license.LicenseStore;

/**
 * The activation screen. Shows the device id, copyable, and a field for the
 * activation code; an expired activation gets its own title and text.
 */
public class ActivationActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_activation);

        final LicenseStore store = new LicenseStore(this);
        // The status is read once here, so the title, the intro and the chat message choice do not
        // change until the activity is recreated.
        LicenseStore.Status st = store.status();

        TextView title = findViewById(R.id.actTitle);
        TextView intro = findViewById(R.id.actIntro);
        TextView deviceId = findViewById(R.id.deviceId);
        TextView copy = findViewById(R.id.btnCopyDevice);
        TextView whatsapp = findViewById(R.id.btnWhatsapp);
        final EditText codeInput = findViewById(R.id.codeInput);
        final TextView error = findViewById(R.id.actError);
        Button activate = findViewById(R.id.btnActivate);

        // Only a device that was activated and has since expired gets the renewal wording; a
        // never-activated device keeps the layout's default text.
        if (st.activated && st.expired) {
            title.setText(R.string.activation_expired_title);
            // The expiry day is formatted by License.formatDay and passed as the format argument
            // of the expired-body string.
            intro.setText(getString(R.string.activation_expired_body, License.formatDay(st.expiryDay)));
        }

        deviceId.setText(store.prettyDeviceId());
        // Hooks the logo view to the admin gate, whose attach method has an empty body.
        AdminGate.attach(this, R.id.logoImage);

        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // getSystemService can return null; then nothing is copied and no toast is shown.
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("device", store.prettyDeviceId()));
                    Toast.makeText(ActivationActivity.this, R.string.activation_copied, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A WhatsApp shortcut with the device id filled in. The message depends on
        // state: a new device asks for a first activation, an expired one asks to renew.
        final boolean expired = st.activated && st.expired;
        whatsapp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { askOnWhatsApp(store.prettyDeviceId(), expired); }
        });

        activate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty result from activate is treated as success, and any other value as a
                // failure reason.
                String failure = store.activate(codeInput.getText().toString());
                if (failure.isEmpty()) {
                    Toast.makeText(ActivationActivity.this, R.string.activation_done, Toast.LENGTH_SHORT).show();
                    // Opening the main screen and then finishing this one removes activation from
                    // the back stack.
                    startActivity(new Intent(ActivationActivity.this, MainActivity.class));
                    finish();
                } else {
                    error.setVisibility(View.VISIBLE);
                    // Only the reason "used" has its own message; every other failure reason shows
                    // the generic bad-code text.
                    error.setText("used".equals(failure)
                            ? R.string.activation_used : R.string.activation_bad);
                }
            }
        });
    }

    private void askOnWhatsApp(String deviceId, boolean expired) {
        // The device id is the format argument of the chosen string, and expired picks the renewal
        // text.
        String msg = getString(expired ? R.string.wa_msg_renew : R.string.wa_msg_new, deviceId);
        // URL-encoding keeps spaces and line breaks intact inside the text query parameter.
        String wa = "https://wa.me/10000000000?text=" + Uri.encode(msg);

        // Preferred: open the WhatsApp app directly on the chat, with the
        // device id already typed in. Falls back to any handler of the link.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(wa));
            // Pinning the intent to that package makes startActivity throw
            // ActivityNotFoundException when the app is absent, which falls through to the next
            // attempt.
            i.setPackage("com.whatsapp");
            startActivity(i);
            return;
        } catch (Throwable ignore) { }
        // The second attempt uses the same link with no package, so any app that can view it may
        // open it.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wa))); return; }
        catch (Throwable ignore) { }

        // Last resort: the system share sheet.
        try {
            // The share sheet carries only the plain message, without the link.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(send, getString(R.string.wa_button)));
        } catch (Throwable t) {
            Toast.makeText(this, R.string.wa_none, Toast.LENGTH_SHORT).show();
        }
    }
}
