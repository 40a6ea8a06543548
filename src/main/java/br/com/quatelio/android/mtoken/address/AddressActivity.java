/*
 * Lets the user pick, type or delete a server address and returns the chosen one to the calling
 * activity. onCreate binds the views, then wires the listeners and loads the list from
 * AddressStore, storing two default addresses first when the store is empty. The urls list is the
 * same object the adapter shows, so a change to it followed by notifyDataSetChanged updates the
 * screen. Confirming or pressing back saves the address and finishes with RESULT_OK, with the
 * address in the "endereco" extra.
 */
package br.com.quatelio.android.mtoken.address;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.quatelio.android.mtoken.R;
import br.com.quatelio.android.mtoken.ui.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class AddressActivity extends AppCompatActivity {

	private ListView enderecos;
	/**
	 * loadAddresses replaces this with the list read from the store, and the adapter then holds
	 * that same list.
	 */
	private List<String> urls = new ArrayList<String>();
	private AddressAdapter adapter;
	private EditText endereco;
	private Button okButton;
	private String selectedUrl = null;

	/**
	 * Default address: it is the field hint, the value used when the field is left empty or back
	 * is pressed, and one of the two addresses stored into an empty store.
	 */
	private String url = "http://validation.example/dt/XXX.iphone";

	/**
	 * Adds to the in-memory list only when the address is absent; AddressStore.insert also skips
	 * duplicates, so saving an existing address just returns it.
	 */
	private void saveAddress(String selected) {
		if (!urls.contains(selected)) {
			urls.add(selected);
		}
		AddressStore.save(selected, this);
		returnResult();
	}

	/**
	 * Removes by position from the shared list, which is also the adapter's list, then deletes
	 * every stored row holding that address.
	 */
	private void confirmDelete(final int posicao, final String address) {
		DialogUtils.showYesNoDialog(this, R.string.endereco_apagar,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						urls.remove(posicao);
						adapter.notifyDataSetChanged();
						AddressStore.remove(address, getApplicationContext());
					}
				});
	}

	private void setupListeners() {
		okButton.setOnClickListener(new ConfirmClickListener());
		
		endereco.setHint(url);
		enderecos.setOnItemClickListener(new ItemClickListener());
		enderecos.setLongClickable(true);
		enderecos.setOnItemLongClickListener(new ItemLongClickListener());
		setupAdapter();
	}

	private void bindViews() {
		enderecos = findViewById(R.id.listview_enderecos);
		endereco = findViewById(R.id.endereco_field);
		okButton = findViewById(R.id.ok_button);		
	}

	class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onOkClicked();
		}
	}

	private void returnResult() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("endereco", selectedUrl);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void onOkClicked() {
		selectedUrl = endereco.getText().toString();
		// matches("") is true only for an empty string, so input made only of spaces is kept as
		// typed.
		if (selectedUrl.matches("")) {
			selectedUrl = url;
		}

		saveAddress(selectedUrl);
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Copies the tapped address into the field and puts the cursor at its end, without
			// saving or returning it.
			endereco.setText(adapter.getAddresses().get(position));
			int length = endereco.getText().length();
			endereco.setSelection(length);
		}

	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View v,
				final int posicao, long arg3) {

			selectedUrl = adapter.getAddresses().get(posicao);
			confirmDelete(posicao, selectedUrl);

			return true;
		}
	}

	protected void setupAdapter() {
		loadAddresses();
		adapter = new AddressAdapter(AddressActivity.this, urls);
		enderecos.setAdapter(adapter);
	}
	
	/**
	 * Each save opens and closes the database on its own.
	 */
	public void seedDefaults() {
		AddressStore.save(url, AddressActivity.this);
		AddressStore.save("http://lab.example/sd/XXX.iphone", AddressActivity.this);
	}

	protected void loadAddresses() {
		boolean isEmpty = AddressStore.isEmpty(AddressActivity.this);
		if (isEmpty) {
			seedDefaults();
		}
		urls = AddressStore.getAll(AddressActivity.this);
	}

	@Override
	public void onBackPressed() {
		// Back does not cancel: it saves the default address and returns it with RESULT_OK, like a
		// confirm.
		selectedUrl = url;
		saveAddress(selectedUrl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(LayoutParams.FLAG_SECURE,
				LayoutParams.FLAG_SECURE);
	
		setContentView(R.layout.config_endereco);
		
		// bindViews must run first, because setupListeners and setupAdapter use the fields it
		// fills.
		bindViews();
		setupListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
