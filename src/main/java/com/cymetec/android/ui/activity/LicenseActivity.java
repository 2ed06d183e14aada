/*
 * Shows the bundled open-source license texts in a scrolling list. onCreate builds the list once
 * through getLicense, which pairs each library title (a ChangeLogContent) with its license text (a
 * ChangeLogLicense). getLicenseFromAssets reads each text from the assets license folder, and the
 * finished list goes to a ChangeLogAdapter. All file reading happens on the main thread during
 * onCreate, before the list appears.
 */
package com.cymetec.android.ui.activity;

import android.os.Build;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.ChangeLogContent;
import com.cymetec.android.model.ChangeLogLicense;
import com.cymetec.android.model.DisplayableItem;
import com.cymetec.android.ui.adapter.ChangeLogAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenseActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setupSubActivity(getString(R.string.text_open_source_license));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // The list is built once and never changed afterwards, so the RecyclerView is told that
        // adapter changes won't alter its own size.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // getLicense runs synchronously here, so every asset file is read before the adapter is
        // attached.
        recyclerView.setAdapter(new ChangeLogAdapter(this, getLicense()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the list in display order, with each title item followed directly by the item holding
     * its license text. The 15 pairs give the adapter 30 entries that alternate between heading
     * and text.
     */
    private List<DisplayableItem> getLicense() {
        List<DisplayableItem> listItem = new ArrayList<>();
        listItem.add(new ChangeLogContent("Android Asynchronous Http Client"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_async.txt")));
        listItem.add(new ChangeLogContent("Android Crop"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_crop.txt")));
        listItem.add(new ChangeLogContent("Android Joda Time"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_joda.txt")));
        listItem.add(new ChangeLogContent("Android Image Slider"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_license.txt")));
        listItem.add(new ChangeLogContent("Adapter Delegates"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_adapter.txt")));
        listItem.add(new ChangeLogContent("AppIntro"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_appintro.txt")));
        listItem.add(new ChangeLogContent("Eventbus"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_eventbus.txt")));
        listItem.add(new ChangeLogContent("Facebook Android SDK"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_facebook.txt")));
        listItem.add(new ChangeLogContent("Floating Action Button"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_fab.txt")));
        listItem.add(new ChangeLogContent("Glide"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_glide.txt")));
        listItem.add(new ChangeLogContent("Material"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_material.txt")));
        listItem.add(new ChangeLogContent("Material Spinner"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_material_spinner.txt")));
        listItem.add(new ChangeLogContent("Material DateTime Picker "));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_material_datepicker.txt")));
        listItem.add(new ChangeLogContent("Photo View"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_photoview.txt")));
        listItem.add(new ChangeLogContent("Typeface Helper"));
        listItem.add(new ChangeLogLicense(getLicenseFromAssets("license_drivemode.txt")));
        return listItem;
    }

    /**
     * Reads assets/license/<fileName> into one string and ends every line with a newline, so a
     * file holding "A" and "B" on two lines comes back as "A\nB\n". If opening or reading fails,
     * the stack trace is printed and whatever was read so far is returned. That is an empty string
     * when the asset cannot be opened.
     */
    private String getLicenseFromAssets(String fileName) {
        String line;
        BufferedReader reader = null;
        StringBuilder buf = new StringBuilder();

        try {
            // Both branches decode as UTF-8. StandardCharsets only exists from API 19 (KitKat), so
            // older devices look the charset up by name instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                reader = new BufferedReader(new InputStreamReader(getAssets().open("license/" + fileName), StandardCharsets.UTF_8));
            } else {
                //noinspection CharsetObjectCanBeUsed
                reader = new BufferedReader(new InputStreamReader(getAssets().open("license/" + fileName), Charset.forName("UTF-8")));
            }
            // readLine strips the line terminator, so one newline is appended per line, including
            // a last line that had no terminator.
            while ((line = reader.readLine()) != null) {
                buf.append(line).append("\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // reader stays null when opening the asset throws, so close is only attempted on a
            // reader that was actually created.
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return buf.toString();
    }

}
