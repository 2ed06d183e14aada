/*
 * Shows a fixed release history in a RecyclerView. getLog builds a flat list of DisplayableItem in
 * which each ChangeLogHeader is followed by the ChangeLogContent entries that belong to it, newest
 * release first. ChangeLogAdapter receives that list once in onCreate.
 */
package com.cymetec.android.ui.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.R;
import com.cymetec.android.model.ChangeLogContent;
import com.cymetec.android.model.ChangeLogHeader;
import com.cymetec.android.model.DisplayableItem;
import com.cymetec.android.ui.adapter.ChangeLogAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChangeLogActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_log);

        setupSubActivity(getString(R.string.text_change_log));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The list is built once here and never changed afterwards, which fits the
        // setHasFixedSize(true) call below; that call tells RecyclerView that adapter changes will
        // not alter its own size.
        ChangeLogAdapter adapter  = new ChangeLogAdapter(this, getLog());

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The position of an item in the list is its display order, and the list holds no other link
     * between a header and its lines. Each header must therefore come directly before its content
     * entries, and a new release goes at the top with its header first.
     */
    private List<DisplayableItem> getLog() {

        List<DisplayableItem> changes = new ArrayList<>();

        changes.add(new ChangeLogHeader("Versi 1.0.8 (18 November 2021)"));
        changes.add(new ChangeLogContent("Perbaikan bug crash saat akses kamera + galery"));
        // Entries are passed exactly as written, including the trailing spaces on this line and
        // the next.
        changes.add(new ChangeLogContent("Perbaikan performance "));
        changes.add(new ChangeLogContent("Update security "));

        changes.add(new ChangeLogHeader("Versi 1.0.7 (22 July 2020)"));
        changes.add(new ChangeLogContent("Perbaikan bug crash pada Android Oreo ke atas"));
        changes.add(new ChangeLogContent("Perbaikan bug pada pengisian bahan bakar"));

        changes.add(new ChangeLogHeader("Versi 1.0.6 (05 June 2019)"));
        changes.add(new ChangeLogContent("Perbaikan bug crash pada menu riwayat spare part"));

        changes.add(new ChangeLogHeader("Versi 1.0.5 (26 Maret 2018)"));
        changes.add(new ChangeLogContent("Tambahan fitur summary aktivitas pada history sparepart"));
        changes.add(new ChangeLogContent("Perbaikan bug crash pada menu jadwal"));
        changes.add(new ChangeLogContent("Update tampilan, Google Roboto font enhanchment"));
        changes.add(new ChangeLogContent("Perbaikan bug-bug lain"));

        changes.add(new ChangeLogHeader("Versi 1.0.4 (04 Oktober 2017)"));
        changes.add(new ChangeLogContent("Perbaikan bug crash saat menambah kendaraan"));
        changes.add(new ChangeLogContent("Perbaikan bug crash menu simulasi kredit mobil"));
        changes.add(new ChangeLogContent("Perbaikan bug crash menu edit gallery foto kendaraan"));
        changes.add(new ChangeLogContent("Perbaikan bug crash untuk versi Android sebelum KitKat"));

        changes.add(new ChangeLogHeader("Versi 1.0.3 (03 September 2017)"));
        changes.add(new ChangeLogContent("Perbaikan bug error dialog 'Anda belum memiliki kendaraan yang terdaftar' saat input Riwayat Servis,Bahan Bakar dan Pengeluaran"));

        changes.add(new ChangeLogHeader("Versi 1.0.2 (13 Agustus 2017)"));
        changes.add(new ChangeLogContent("Ganti logo"));
        changes.add(new ChangeLogContent("Tambahan fitur Skip registrasi kendaraan setelah login untuk user yang baru mendaftar"));
        changes.add(new ChangeLogContent("Fix bugs & update performance"));

        changes.add(new ChangeLogHeader("Versi 1.0.1 (18 Juli 2017)"));
        changes.add(new ChangeLogContent("Fix bug menu Rate Us"));

        // The oldest release closes the list, following the same header-then-contents pattern as
        // the others.
        changes.add(new ChangeLogHeader("Versi 1.0.0 (18 Juli 2017)"));
        changes.add(new ChangeLogContent("Release pertama"));
        changes.add(new ChangeLogContent("Selamat menikmati"));

        // A new list is built on every call, so the caller owns it.
        return changes;
    }
}
