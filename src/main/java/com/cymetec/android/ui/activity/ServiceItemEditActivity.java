/*
 * Edits or deletes one service item passed in by the caller and returns the outcome as intent
 * extras with RESULT_OK. onCreate reads the type code, part name, name, total and list position
 * from the saved bundle or the launching intent, fills the fields, and selects the matching action
 * in the spinner. The spinner and part autocomplete work as in the add screen. mPartIdx is set up
 * front from the existing part name, so an unchanged part keeps its id. save() returns the edited
 * values with item.delete false, while delete() returns only the position with item.delete true,
 * so the caller can tell the two outcomes apart by that flag.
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
import com.cymetec.android.ui.dialog.CustomAlert;
import com.cymetec.android.util.NumberTextWatcher;
import com.cymetec.android.util.NumberUtil;
import com.cymetec.android.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;

public class ServiceItemEditActivity extends BaseActivity {

    private MaterialSpinner mTypeSp;
    private AppCompatAutoCompleteTextView mPartAt;
    private EditText mNameEt, mTotalEt;
    private ArrayList<ServiceAction> mActionList;
    private ArrayList<SparePart> mPartList;
    private ArrayList<String> mParts;
    private MasterDb mMasterDb;
    private SparePartDb mSparePartDb;
    /**
     * mPosition is the item's place in the caller's list and is echoed back unchanged in every
     * result.
     */
    private int mPartIdx = -1, mPosition  = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDatabase();
        setContentView(R.layout.activity_add_service_item);
        setupSubActivity(getString(R.string.text_edit_service_item));
        Bundle extras = getIntent().getExtras();
        // A recreated activity reads from its saved bundle, which onSaveInstanceState fills with
        // the launching intent's extras, so both paths see the same keys.
        if(savedInstanceState == null) savedInstanceState = extras;
        String type = savedInstanceState.getString(Util.getIntentName("item.type.code"));
        String name = savedInstanceState.getString(Util.getIntentName("item.name"));
        String part = savedInstanceState.getString(Util.getIntentName("item.partName"));
        double total = savedInstanceState.getDouble(Util.getIntentName("item.total"));
        mPosition = savedInstanceState.getInt(Util.getIntentName("item.position"));
        mMasterDb = new MasterDb(getDatabase());
        mSparePartDb = new SparePartDb(getDatabase());
        mActionList = mMasterDb.getServiceActionList();
        mPartList = mSparePartDb.getList(getCurrentUser().id);
        mTypeSp = findViewById(R.id.sp_type);
        mPartAt = findViewById(R.id.at_part);
        mNameEt = findViewById(R.id.et_name);
        mTotalEt = findViewById(R.id.et_total);
        mTotalEt.addTextChangedListener(new NumberTextWatcher(mTotalEt));
        mPartAt.setText(part);
        mNameEt.setText(name);
        // The total is shown as a whole number: 12.75 appears as "12" because the cast truncates.
        mTotalEt.setText(String.valueOf((int)total));
        // Selecting the type needs mActionList, which is loaded above, so this call must come
        // after it.
        setupTypeSpinner(type);
        setupPartAutocomplete(part);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            save();
        } else if (item.getItemId() == R.id.action_delete) {
            confirmDelete();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMasterDb.reload(getDatabase());
        mSparePartDb.reload(getDatabase());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(getIntent().getExtras());
    }

    private void setupPartAutocomplete(String value) {
        if(mPartList == null) return;
        String[] parts = new String[mPartList.size()];
        mParts = new ArrayList<>();
        for(int i = 0; i < mPartList.size(); i ++) {
            parts[i] = mPartList.get(i).name;
            mParts.add(parts[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, parts);
        mPartAt.setAdapter(adapter);
        mPartAt.setOnItemClickListener((parent, view, position, id) -> {
            Object selected = parent.getItemAtPosition(position);
            mPartIdx = mParts.indexOf(selected);
        });
        // Presets the index for the existing part name, so saving without touching the field still
        // sends the part id; a name that is not in the list gives -1.
        if(value != null && !value.equals(""))
            mPartIdx = mParts.indexOf(value);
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

    /**
     * Returns a spinner position, not a list index: a code found at list index 2 gives 3. It
     * returns -1 when the list is null or the code is absent, which includes a null type code
     * because equals(null) is false.
     */
    private int getTypeIdx(String typeCode) {
        if(mActionList == null) return -1;
        int idx = -1, size = mActionList.size();
        for(int i = 0; i < size; i ++) {
            if(mActionList.get(i).id.equals(typeCode)) {
                idx = i+1;
                break;
            }
        }
        return idx;
    }

    private void setupTypeSpinner(String type) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_dropdown_item, getActionList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSp.setAdapter(adapter);
        // A not-found result of -1 is clamped to 0, leaving no type selected, so save() blocks
        // until the user picks one.
        mTypeSp.setSelection(Math.max(getTypeIdx(type), 0));
        mTypeSp.setPaddingSafe(0, 0, 0, 0);
    }

    private void save() {
        String name = mNameEt.getText().toString();
        String total = mTotalEt.getText().toString();
        String part = mPartAt.getText().toString();
        hideKeyboard(mNameEt);
        // Same validation as the add screen: a type and at least one of part or name are required.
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
        // The part id is sent only if the text still matches the part at mPartIdx, whether that
        // index came from the preset or from a suggestion.
        if(mPartIdx != -1 && mPartList.get(mPartIdx).name.equals(part))
            partId = mPartList.get(mPartIdx).id;
        Intent intent = new Intent();
        intent.putExtra(Util.getIntentName("item.type.code"), mActionList.get(mTypeSp.getSelectedItemPosition()-1).id);
        intent.putExtra(Util.getIntentName("item.partId"), partId);
        intent.putExtra(Util.getIntentName("item.partName"), part);
        intent.putExtra(Util.getIntentName("item.name"), name);
        intent.putExtra(Util.getIntentName("item.total"), total.equals("") ? 0 : NumberUtil.doubleOf(total));
        // The position and a false delete flag tell the caller which item this result is for and
        // that it is not a deletion.
        intent.putExtra(Util.getIntentName("item.position"), mPosition);
        intent.putExtra(Util.getIntentName("item.delete"), false);
        setResult(RESULT_OK,intent);
        finish();
    }

    private void confirmDelete() {
        // Deletion happens only on the alert's positive button; the negative button does nothing
        // here.
        showAlert(1, getString(R.string.text_confirm_delete), R.string.text_cancel, R.string.text_yes, new CustomAlert.OnButtonClickListener() {
            @Override
            public void onPositiveClick(int id) {
                delete();
            }
            @Override
            public void onNegativeClick(int id) {}
        });
    }

    private void delete() {
        Intent intent = new Intent();
        // A delete result carries no item fields, only the position and the delete flag.
        intent.putExtra(Util.getIntentName("item.position"), mPosition);
        intent.putExtra(Util.getIntentName("item.delete"), true);
        setResult(RESULT_OK,intent);
        finish();
    }
}
