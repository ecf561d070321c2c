/*
 * Edits one vending keyboard key. The caller passes the label, product code, selection, category
 * and product id as intent extras, and the edited key comes back under "key" with result code 1
 * (save) or 0 (discard). A key is either bound to a backend product from
 * PaytoolsApp.mBackendProduct or filled from a local product list read from a raw resource. The
 * radio group switches between the two modes, and fillProduct and updateControls keep the fields
 * and their visibility in step with the mode. Both product dialogs answer through
 * onCompleteListDlg, told apart by tag. Every close runs saveKey first, which copies the on-screen
 * fields into mKey.
 */
package it.solvanor.paytools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import it.solvanor.library.FormatUtils;
import it.solvanor.library.InputFilterMax;
import it.solvanor.library.KeyboardKey;
import it.solvanor.library.KeyboardProduct;
import it.solvanor.library.KeyboardProductArray;

import java.io.IOException;
import java.io.InputStream;

/**
 * Key configuration activity
 */
public class RemoteVendKeyActivity extends PayToolsActivity implements ListDialogFragment.OnCompleteListener
{
	// Member variables
	private KeyboardKey mKey;
    /**
     * Snapshot of the key as it arrived, with its backend product attached; confirmSaveAndClose
     * compares mKey against it to decide whether to ask about saving.
     */
    private KeyboardKey mInitialKey;
    private EditText mLabelTE;
    private EditText mSelTE;
    private Spinner mCategorySpinner;
    private RadioGroup mProductTypeRG;
    private TextView mCodeTV;
    private TextView mCategoryTV;
    private TextView mProdIdTV;
    /**
     * True when the key is bound to a backend product; chosen in onCreate, then kept equal to the
     * radio group by its listener.
     */
    private boolean mBackend;
    /**
     * Last backend product picked, or the one matching the incoming id; fillProduct(null) restores
     * it when the user switches back to backend mode, so toggling the radio group does not lose
     * the choice.
     */
    private KeyboardProduct mLastProduct;
    /**
     * Filled by loadLocalProductArray; its order matches the rows of the local list dialog, which
     * onCompleteListDlg relies on when it indexes by position.
     */
    private KeyboardProductArray mLocalProductArray = null;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remotevend_key);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }

        toolbar.setSubtitle(R.string.remote_vend);
        toolbar.setTitle(R.string.key_configuration);

        // Flag raised while this sub-activity is open and cleared in onDestroy.
        PaytoolsApp.mSubActivityRunning = true;

        // category spinner
        mCategorySpinner = (Spinner) findViewById(R.id.key_category_spinner);
        // The adapter position is the category number: saveKey stores getSelectedItemPosition as
        // the category, and fillProduct selects product.getCategory(). The entries must therefore
        // stay in the order generic, hot, cold, snack (0 to 3).
        ArrayAdapter<String> mCategoryAdapter =
                new ArrayAdapter<String>(this, R.layout.spinner_item);
        mCategorySpinner.setAdapter(mCategoryAdapter);
        mCategoryAdapter.add(getString(R.string.generic));
        mCategoryAdapter.add(getString(R.string.hot));
        mCategoryAdapter.add(getString(R.string.cold));
        mCategoryAdapter.add(getString(R.string.snack));
        mCategoryAdapter.notifyDataSetChanged();
        mCategorySpinner.setSelection(0);

        Button browseB = (Button) findViewById(R.id.key_browse_b);
        browseB.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The list the browse button opens depends on the current mode, not on the mode
                // the key started in.
                if (mBackend)
                    showBackendProductList();
                else
                    showLocalProductList();
            }
        });


        mLabelTE = (EditText)findViewById(R.id.key_label_text);
        mCodeTV = (TextView)findViewById(R.id.key_productcode_text);
        mSelTE = (EditText)findViewById(R.id.key_selection_text);
        mCategoryTV = (TextView)findViewById(R.id.key_category_text);
        mProdIdTV = (TextView)findViewById(R.id.key_prodid_text);

        // "productId" is dereferenced with isEmpty below, so the caller must always supply it, as
        // an empty string when there is no product.
        Bundle extras = getIntent().getExtras();
        String label = extras.getString("label");
        String code = extras.getString("code");
        int selection = extras.getInt("selection");
        int category = extras.getInt("category");
        String prodId = extras.getString("productId");
        boolean isNew = extras.getBoolean("new", false);

        // Backend mode when the key already has a product id, or when it is new and backend
        // products exist. Example: a new key with an empty id and three backend products opens in
        // backend mode; an existing key with an empty id opens in local mode.
        mBackend = (!prodId.isEmpty()) || ((isNew) && (!PaytoolsApp.mBackendProduct.isEmpty()));

        // Two separate objects so that edits saved into mKey never alter the snapshot used for
        // change detection.
        mInitialKey = new KeyboardKey("", selection, label, prodId, 0, category);
        mKey = new KeyboardKey("", selection, label, prodId, 0, category);

        // set product
        mLastProduct = PaytoolsApp.mBackendProduct.search(prodId);
        mInitialKey.setProduct(mLastProduct);

        // product type selection
        mProductTypeRG = (RadioGroup)findViewById(R.id.key_product_type_rg);
        if (mBackend)
            mProductTypeRG.check(R.id.key_backend_rb);
        else
            mProductTypeRG.check(R.id.key_local_rb);

        mProductTypeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Switching mode refills the fields with no new product: backend mode restores
                // mLastProduct, local mode clears the code and id. The controls are then re-laid
                // out.
                mBackend = (checkedId == R.id.key_backend_rb);
                fillProduct(null);
                updateControls();
            }
        });

        // label
        mLabelTE.setText(label);
        // Key labels are capped at 20 characters.
        InputFilter[] labelFilter = new InputFilter[1];
        labelFilter[0] = new InputFilter.LengthFilter(20);
        mLabelTE.setFilters(labelFilter);

        // product code
        mCodeTV.setText(code);

        // selection
        mSelTE.setText(Integer.toString(selection));
        InputFilter[] selFilter = new InputFilter[1];
        selFilter[0] = new InputFilterMax(100);
        mSelTE.setFilters(selFilter);

        // category
        mCategoryTV.setText(PaytoolsApp.getOptoProductCategoryDescr(this, category));

        // product id
        mProdIdTV.setText(prodId);

        // category
        if (category > 0 && category < 4)
        mCategorySpinner.setSelection(category);

        // Must run before the browse button is usable in local mode, because showLocalProductList
        // dereferences the array.
        loadLocalProductArray();

        updateControls();
	}

    @Override
    public void onDestroy()
    {
        // Clears the flag raised in onCreate.
        PaytoolsApp.mSubActivityRunning = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through the save confirmation instead of finishing directly.
        confirmSaveAndClose();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home :
                confirmSaveAndClose();
                return true;
            // Save stores without asking. closeActivity(1) can still refuse when the label is
            // empty or the selection is 0, leaving the activity open.
            case R.id.action_save :
                saveKey();
                closeActivity(1);
                return true;
        }

        return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_remotevend_key_config, menu);
		return true;
	}

    public void updateControls()
    {
        LinearLayout productCodeLayout = (LinearLayout) findViewById(R.id.key_productcode_layout);

        // Reads the radio group rather than mBackend; the two agree because the listener updates
        // mBackend before calling here. In backend mode the label is read-only, the code and
        // category text are shown and the spinner is hidden; local mode is the reverse.
        if (mProductTypeRG.getCheckedRadioButtonId() == R.id.key_backend_rb)
        {
            setReadOnly(mLabelTE, true);
            productCodeLayout.setVisibility(View.VISIBLE);
            mCategoryTV.setVisibility(View.VISIBLE);
            mCategorySpinner.setVisibility(View.GONE);
        }
        else
        {
            setReadOnly(mLabelTE,false);
            productCodeLayout.setVisibility(View.GONE);
            mCategoryTV.setVisibility(View.GONE);
            mCategorySpinner.setVisibility(View.VISIBLE);
        }
    }

    public void setReadOnly(EditText editText, boolean readOnly)
    {
        // Turns off clicking, focus and cursor together, and swaps the border drawable as the
        // visual cue for the read-only state.
        editText.setClickable(!readOnly);
        editText.setFocusable(!readOnly);
        editText.setFocusableInTouchMode(!readOnly);
        editText.setCursorVisible(!readOnly);
        editText.setBackgroundResource( readOnly ? R.drawable.border_back_gray : R.drawable.border);
    }

    private void showBackendProductList()
    {
        if (PaytoolsApp.mBackendProduct.isEmpty())
        {
            PaytoolsToast.show(this, getString(R.string.no_product), 3);
            return;
        }

        // Parallel arrays give the description as the row text and the product id as the sub-item;
        // onCompleteListDlg looks the product up again by that id.
        String[] items = new String[PaytoolsApp.mBackendProduct.size()];
        String[] subItems = new String[PaytoolsApp.mBackendProduct.size()];

        int i = 0;
        for (KeyboardProduct item : PaytoolsApp.mBackendProduct)
        {
            items[i] = item.getDescr();
            subItems[i] = item.getId();
            i++;
        }

        String tag = "BACKEND_PRODUCT";
        ListDialogFragment listDlg = ListDialogFragment.newInstance(
                getString(R.string.backend_product_list), items, subItems, tag);

        listDlg.setOnCompleteListener(this);
        listDlg.show(getSupportFragmentManager(), tag);
    }

    private void showLocalProductList()
    {
        if (mLocalProductArray.isEmpty())
        {
            PaytoolsToast.show(this, getString(R.string.no_product), 3);
            return;
        }

        String[] items = new String[mLocalProductArray.size()];
        String[] subItems = new String[mLocalProductArray.size()];

        int i = 0;
        for (KeyboardProduct item : mLocalProductArray)
        {
            items[i] = item.getDescr();
            // Here the sub-item is only the category text, so the chosen product is found by row
            // index instead.
            subItems[i] = item.getCategoryStr();
            i++;
        }

        String tag = "LOCAL_PRODUCT";
        ListDialogFragment listDlg = ListDialogFragment.newInstance(
                getString(R.string.local_product_list), items, subItems, tag);

        listDlg.setOnCompleteListener(this);
        listDlg.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void onCompleteListDlg(String item, String subItem, int ix, String tag)
    {
        // The tag set when the dialog was shown tells which list answered.
        if (tag.compareTo("BACKEND_PRODUCT") == 0)
        {
            // Only backend picks are remembered in mLastProduct, so switching modes can restore
            // them; local picks are not kept.
            KeyboardProduct product = PaytoolsApp.mBackendProduct.search(subItem);
            mLastProduct = product;
            fillProduct(product); // fill controls with product data
        }

        if (tag.compareTo("LOCAL_PRODUCT") == 0)
        {
            KeyboardProduct product = mLocalProductArray.get(ix);
            fillProduct(product);
        }

        // After a pick, focus moves to the selection field with its text selected and the soft
        // keyboard kept visible.
        focusAndShowSoftInputMode(mSelTE);
    }

    private void focusAndShowSoftInputMode(EditText editText)
    {
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(0, editText.getText().length()); //select all
        if (getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void fillProduct(KeyboardProduct product)
    {
        // In backend mode a null product falls back to mLastProduct; if that is also null, every
        // field is cleared and the category resets to 0. In local mode the code and id are always
        // cleared, so a local key never carries a product id. A null product in local mode leaves
        // the label and spinner as they were.
        if (mBackend)
        {
            if (product == null) // use last product
                product = mLastProduct;

            if (product != null)
            {
                mLabelTE.setText(product.getLabel());
                mCodeTV.setText(product.getCode());
                mCategorySpinner.setSelection(product.getCategory());
                mCategoryTV.setText(PaytoolsApp.getOptoProductCategoryDescr(this, product.getCategory()));
                mProdIdTV.setText(product.getId());
            }
            else
            {
                mLabelTE.setText("");
                mCodeTV.setText("");
                mCategorySpinner.setSelection(0);
                mCategoryTV.setText(PaytoolsApp.getOptoProductCategoryDescr(this,0));
                mProdIdTV.setText("");
            }
        }
        else
        {
            if (product != null)
            {
                mLabelTE.setText(product.getLabel());
                mCodeTV.setText("");
                mProdIdTV.setText("");
                mCategorySpinner.setSelection(product.getCategory());
            }
            else
            {
                mCodeTV.setText("");
                mProdIdTV.setText("");
            }
        }
    }

    private void closeActivity(int resultCode)
    {
        // Result 1 means save and is validated first; on failure a toast is shown, the offending
        // field gets focus and the activity stays open. Result 0 skips the checks but still
        // returns mKey.
        if (resultCode == 1)
        {
            // label is required
            if (mKey.getLabel().isEmpty())
            {
                PaytoolsToast.show(this, getString(R.string.err_label), 3);

                focusAndShowSoftInputMode(mLabelTE);

                return;
            }

            // selection is required
            if (mKey.getSelection() == 0)
            {
                PaytoolsToast.show(this, getString(R.string.err_sel), 3);

                focusAndShowSoftInputMode(mSelTE);

                return;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("key", mKey);
        setResult(resultCode, intent);

        // Hides the soft keyboard from whichever view has focus before finishing.
        View view = getCurrentFocus();
        //hide soft keyboard
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        finish();
    }

    private void saveKey()
    {
        String label = mLabelTE.getText().toString();
        // 0 is the fallback value, which closeActivity then rejects as a missing selection.
        int selection = FormatUtils.parseInt(mSelTE.getText().toString(), 0);
        // The category comes from the spinner even in backend mode, where the spinner is hidden;
        // fillProduct keeps it set to the product's category so the value still holds.
        int category = mCategorySpinner.getSelectedItemPosition();
        // The product id is taken from the text view, which fillProduct empties in local mode.
        String prodId = mProdIdTV.getText().toString();

        mKey.setLabel(label);
        mKey.setProdId(prodId);
        mKey.setSelection(selection);
        mKey.setCategory(category);
    }

    private void confirmSaveAndClose()
    {
        saveKey();

        // An unchanged key closes with result 0 and no dialog.
        if (mKey.isEqual(mInitialKey, false))
        {
            closeActivity(0); // no modifies
            return;
        }

        // Modifies >> save confirmation
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Yes goes through the validated closeActivity(1), which may keep the activity
                // open; No returns result 0. Because the dialog is cancelable, dismissing it calls
                // neither button and the activity stays open.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    closeActivity(1);
                else
                    closeActivity(0);
            }
        };

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(R.string.save_modification);
        dlg.setPositiveButton(R.string.yes, dialogClickListener);
        dlg.setNegativeButton(R.string.no, dialogClickListener);
        dlg.setCancelable(true);
        dlg.show();
    }

    private void loadLocalProductArray()
    {
        // The existing array is cleared rather than appended to, so reloading never duplicates
        // products.
        if (mLocalProductArray == null)
            mLocalProductArray = new KeyboardProductArray();
        else
            mLocalProductArray.clear();

        Resources res = getResources();
        InputStream in_s = res.openRawResource(R.raw.products); // load product database
        mLocalProductArray.LoadFile(in_s);

        // An error while closing the resource stream is ignored; the products are already loaded
        // at that point.
        try { in_s.close(); } catch (IOException e) {}
    }

}
