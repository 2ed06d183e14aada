/*
 * Collects one service item from the user and returns it to the calling activity as intent extras
 * with RESULT_OK. The type spinner lists service actions loaded from MasterDb, and the part field
 * autocompletes the names of the current user's spare parts from SparePartDb. Choosing a
 * suggestion records its index in mPartIdx, which save() uses to attach the part id only while the
 * field still shows that part's name. save() requires a type and at least one of part or name
 * before it finishes.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;
import com.cymetec.android.R;
import com.cymetec.android.database.MasterDb;
import com.cymetec.android.database.SparePartDb;
import com.cymetec.android.model.ServiceAction;
import com.cymetec.android.model.SparePart;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.NumberUtil;
import com.cymetec.android.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;

public class ServiceItemAddActivity extends BaseActivity {

    private MaterialSpinner mTypeSp;
    private AppCompatAutoCompleteTextView mPartAt;
    private EditText mNameEt, mTotalEt;
    private ArrayList<ServiceAction> mActionList;
    private ArrayList<SparePart> mPartList;
    private ArrayList<String> mParts;
    private MasterDb mMasterDb;
    private SparePartDb mSparePartDb;
    /**
     * Index into mPartList of the last chosen suggestion, or -1 when none was chosen.
     */
    private int mPartIdx = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_add_service_item);
        setupSubActivity(getString(R.string.text_input_service_item));
        mMasterDb = new MasterDb(getDatabase());
        mSparePartDb = new SparePartDb(getDatabase());
        mActionList = mMasterDb.getServiceActionList();
        mPartList = mSparePartDb.getList(getCurrentUser().id);
        mTypeSp = findViewById(R.id.sp_type);
        mPartAt = findViewById(R.id.at_part);
        mNameEt = findViewById(R.id.et_name);
        mTotalEt = findViewById(R.id.et_total);
        // save() parses this field's text with NumberUtil.doubleOf and treats empty text as 0.
        mTotalEt.addTextChangedListener(new NumberTextWatcher(mTotalEt));
        setupTypeSpinner();
        setupPartAutocomplete();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            save();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMasterDb.reload(getDatabase());
        mSparePartDb.reload(getDatabase());
    }

    private void setupPartAutocomplete() {
        // With no part list the autocomplete gets no adapter and mParts stays null, so mPartIdx
        // can only remain -1.
        if(mPartList == null) return;
        String[] parts = new String[mPartList.size()];
        mParts = new ArrayList<>();
        for(int i = 0; i < mPartList.size(); i ++) {
            parts[i] = mPartList.get(i).name;
            // mParts holds the names in the same order as mPartList, so an index found in it is
            // also an index into mPartList.
            mParts.add(parts[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, parts);
        mPartAt.setAdapter(adapter);
        mPartAt.setOnItemClickListener((parent, view, position, id) -> {
            Object selected = parent.getItemAtPosition(position);
            // indexOf returns the first match, so when two parts share a name, the first one's
            // index is stored.
            mPartIdx = mParts.indexOf(selected);
        });
    }

    private void setupTypeSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_dropdown_item, getActionList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSp.setAdapter(adapter);
        // save() treats position 0 as no type chosen; action i sits at spinner position i+1, which
        // is why save() subtracts one.
        mTypeSp.setSelection(0);
        mTypeSp.setPaddingSafe(0, 0, 0, 0);
    }

    private String[] getActionList() {
        String[] actions = new String[0];
        if(mActionList != null && mActionList.size() != 0) {
            int size = mActionList.size();
            actions = new String[size];
            for(int i=0; i < size; i ++)
                actions[i] = mActionList.get(i).name;
        }
        return actions;
    }

    private void save() {
        String name = mNameEt.getText().toString();
        String total = mTotalEt.getText().toString();
        String part = mPartAt.getText().toString();
        hideKeyboard(mNameEt);
        if(mTypeSp.getSelectedItemPosition() == 0 ||
            (part.equals("") && name.equals(""))) {
            if(part.equals("") && name.equals("")) {
                TextInputLayout tilParts = findViewById(R.id.til_part);
                TextInputLayout tilName = findViewById(R.id.til_name);
                tilParts.setError(getString(R.string.text_service_item_warn));
                tilName.setError(getString(R.string.text_service_item_warn));
            }
            if(mTypeSp.getSelectedItemPosition() == 0)
                mTypeSp.setError("");
            return;
        }
        String partId = "";
        // The part id is sent only when the field still matches the chosen suggestion. If the user
        // picked a part and then edited the text, the id stays empty and only the typed name is
        // sent.
        if(mPartIdx != -1 && mPartList.get(mPartIdx).name.equals(part))
            partId = mPartList.get(mPartIdx).id;
        Intent intent = new Intent();
        // Spinner position minus one maps back to the action list, so position 3 gives the action
        // at index 2.
        intent.putExtra(Util.getIntentName("item.type.code"), mActionList.get(mTypeSp.getSelectedItemPosition()-1).id);
        intent.putExtra(Util.getIntentName("item.partId"), partId);
        intent.putExtra(Util.getIntentName("item.partName"), part);
        intent.putExtra(Util.getIntentName("item.name"), name);
        // An empty total is sent as 0.
        intent.putExtra(Util.getIntentName("item.total"), total.equals("") ? 0 : NumberUtil.doubleOf(total));
        setResult(RESULT_OK,intent);
        finish();
    }
}
