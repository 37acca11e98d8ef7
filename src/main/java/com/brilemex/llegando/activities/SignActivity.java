/*
 * Collects a handwritten signature for one delivery stop and stores it locally against the
 * documents of that stop's packages. onCreate reads the itinerary item, package and state from the
 * launching intent and fills the headers and a one-row package summary. getPDFFilePaths then
 * builds pdfList, maxsControl and aloneSigns from each package's last delivery event and the local
 * database, and setFileName creates the temporary JPEG. On send, the drawing is written to that
 * file, and each chosen or mandatory PDF gets a row with a SHA-512 hash of the signature bytes
 * followed by the PDF bytes. Events whose PDFs have no URL get a bare signature row instead, and
 * the activity finishes with RESULT_OK, or RESULT_CANCELED when there is nothing to sign.
 */
package com.brilemex.llegando.activities;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.DocumentUrl;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.data.ItineraryPackage;
import com.brilemex.llegando.data.PDFModel;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.FileHelper;
import com.brilemex.llegando.util.Style;
import com.brilemex.llegando.util.Util;
import com.brilemex.llegando.views.PaintView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignActivity extends BaseActivity {

	private String itineraryId;
	private ItineraryPackage pack;

	/**
	 * Read from the intent extra "state", default 1; in this class it is only logged.
	 */
	private int state;
	private ItineraryItemNew itinerary;

	/**
	 * Every PDF eligible for signing across the last events of all packages, each tagged with its
	 * event id in evId.
	 */
	private List<PDFModel> pdfList = new ArrayList<>();
	/**
	 * Keyed by delivery event id, with one entry per package that has a last event; a later
	 * package with the same event id replaces the earlier entry.
	 */
	private HashMap<Integer, MaxControl> maxsControl = new HashMap<>();
	/**
	 * Maps a position in the selection dialog's name list to the matching index in pdfList;
	 * getPdfFileNames rebuilds it on each call.
	 */
	HashMap<Integer, Integer> indexs = new HashMap<>();
	/**
	 * Indexes into pdfList of PDFs that are signed without being offered in the selection dialog.
	 */
	List<Integer> mandatoryForSuccess = new ArrayList<>();
	/**
	 * Events whose PDFs all lack a URL; JustSave writes one plain signature row for each.
	 */
	List<AloneSign> aloneSigns = new ArrayList<>();

	private EditText rut, name;
	private PaintView paintView;
	/**
	 * JPEG of the drawn signature; its absolute path is stored in every signature row written
	 * here.
	 */
	private File tempFile;
	/**
	 * One listener is shared by all buttons and dispatches on the view id.
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.name_field_clear:
					name.setText("");
					break;
				case R.id.rut_field_clear:
					rut.setText("");
					break;
				case R.id.clear:
					clearBitmap();
					break;
				case R.id.sent_sign:
					sentSigned();
					break;
				case R.id.toolbar_back:
					onBackPressed();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		setSupportActionBar(findViewById(R.id.toolbar));

		initlayout();
		// Without an itinerary the screen is already closing.
		if (itinerary == null) return;
		setToolbar();
		getPDFFilePaths();
		setFileName();
	}

	private void initlayout() {

		itineraryId = getIntent().getStringExtra("itineraryId");
		itinerary = getIntent().getParcelableExtra("itineraryItem");
		pack = getIntent().getParcelableExtra("package");

		// Falls back to 1 when the caller did not pass "state".
		state = getIntent().getIntExtra("state", 1);

		Util.log("SIGNATURES710", "state: " + state);

		if (pack == null) {
			Util.log("SIGNATURE", "SIGN ACTIVITY PACK NULL");
		} else {
			Util.log("SIGNATURE", "SIGN ACTIVITY PACK not null: " + pack.itinerary_item_id);
		}

		state = getIntent().getIntExtra("state", 1);

		// finish() plus return leaves the rest of the layout unset, which is why onCreate checks
		// itinerary again before continuing.
		if (itinerary == null) {
			Util.log("POPUP", "Itinerary is null");
			finish();
			return;
		}

		TextView header = findViewById(R.id.itinerary_address);
		TextView contact = findViewById(R.id.contact_name);
		if (itinerary.subtitle != null && !itinerary.subtitle.isEmpty()) {
			header.setText(itinerary.subtitle);
		}
		if (itinerary.contact_name != null && !itinerary.contact_name.isEmpty()) {
			contact.setText(itinerary.contact_name);
		}

		// Loads
		String l0 = pack.getLoad();
		String l1 = pack.getLoad1();
		String l2 = pack.getLoad2();
		boolean l0hasData = l0 != null && !l0.isEmpty();
		boolean l1hasData = l1 != null && !l1.isEmpty();
		boolean l2hasData = l2 != null && !l2.isEmpty();


		TextView headerText = findViewById(R.id.header_text);
		headerText.setTextSize(14.0f);
		headerText.setTextColor(Color.WHITE);

		TextView load0H = findViewById(R.id.load0);
		TextView loadH = findViewById(R.id.load);
		TextView load1H = findViewById(R.id.load1);
		TextView load2H = findViewById(R.id.load2);

		// load0H is the fallback header, shown only when none of the three load values has data.
		if (!l0hasData && !l1hasData && !l2hasData) {
			load0H.setVisibility(View.VISIBLE);
			load0H.setTextColor(Color.WHITE);
			load0H.setTextSize(14.0f);
		} else {
			load0H.setVisibility(View.GONE);
			if (l0hasData) {
				// Each header label comes from the session strings HEADER_LOADER, HEADER_LOADER1
				// and HEADER_LOADER2, and is shown only when its load value is non-empty.
				loadH.setText(sessionData.getString("HEADER_LOADER"));
				loadH.setVisibility(View.VISIBLE);
				loadH.setTextColor(Color.WHITE);
				loadH.setTextSize(14.0f);
			} else {
				loadH.setVisibility(View.GONE);
			}
			if (l1hasData) {
				load1H.setText(sessionData.getString("HEADER_LOADER1"));
				load1H.setVisibility(View.VISIBLE);
				load1H.setTextColor(Color.WHITE);
				load1H.setTextSize(14.0f);
			} else {
				load1H.setVisibility(View.GONE);
			}
			if (l2hasData) {
				load2H.setText(sessionData.getString("HEADER_LOADER2"));
				load2H.setVisibility(View.VISIBLE);
				load2H.setTextColor(Color.WHITE);
				load2H.setTextSize(14.0f);
			} else {
				load2H.setVisibility(View.GONE);
			}
		}

		LinearLayout body = findViewById(R.id.itinerary_summary);
		LinearLayout row_list = findViewById(R.id.itinerary_summary_body);

		// Clears the container so it holds only the single package row added below.
		row_list.removeAllViews();
		Style.backgroundPrimary(findViewById(R.id.documents_header), getSessionData(this));

		LayoutInflater inflater = getLayoutInflater();
		// The parent is passed only for layout parameters; the row is attached later with addView.
		View row = inflater.inflate(R.layout.itinerary_package_row, body, false);

		row.setPadding(0, 10, 0, 10);

		TextView col1 = row.findViewById(R.id.col1);
		col1.setText(pack.getDocument_id());
		col1.setVisibility(View.VISIBLE);
		col1.setTextSize(14.0f);

		TextView col2 = row.findViewById(R.id.col2);
		// Unlike col3 and col4, the load column is always visible, even when the load is empty.
		col2.setText(pack.getLoad());
		col2.setVisibility(View.VISIBLE);
		col2.setTextSize(14.0f);

		TextView col3 = row.findViewById(R.id.col3);
		if (l1hasData) {
			col3.setText(pack.getLoad1());
			col3.setTextSize(14.0f);
			col3.setVisibility(View.VISIBLE);
		} else {
			col3.setVisibility(View.GONE);
		}

		TextView col4 = row.findViewById(R.id.col4);
		if (l2hasData) {
			col4.setText(pack.getLoad2());
			col4.setTextSize(14.0f);
			col4.setVisibility(View.VISIBLE);
		} else {
			col4.setVisibility(View.GONE);
		}

		ImageButton edit = row.findViewById(R.id.button_edit);
		// The tag carries the package object on the edit button.
		edit.setTag(pack);
		row_list.addView(row);

		paintView = findViewById(R.id.sign_view);
		ViewTreeObserver viewTreeObserver = paintView.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			// The view's width and height are still 0 before layout, so init waits for the first
			// global layout pass; the listener removes itself so init runs only once.
			viewTreeObserver.addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							paintView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							int width = paintView.getWidth();
							int height = paintView.getHeight();
							Util.log("SIGNATURES100", "height: " + height + " width: " + width);
							paintView.init(width, height);
						}
					}
			);
		}

		name = findViewById(R.id.name_field_input);
		rut = findViewById(R.id.rut_field_input);
		// Prefills the ID and name fields from the package contact; both stay editable and have
		// clear buttons.
		rut.setText(pack.getContactNationalNid());
		name.setText(pack.getContactName());
		findViewById(R.id.name_field_clear).setOnClickListener(onClickListener);
		findViewById(R.id.rut_field_clear).setOnClickListener(onClickListener);
		findViewById(R.id.sent_sign).setOnClickListener(onClickListener);
		findViewById(R.id.clear).setOnClickListener(onClickListener);
	}

	private void setToolbar() {

		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView header = findViewById(R.id.toolbar_title);
		header.setText(itinerary.title);

		itinerary = getIntent().getParcelableExtra("itineraryItem");
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The title is emptied so that only the custom toolbar_title text shows.
			actionBar.setTitle("");
		}
		Style.backgroundPrimary(toolbar, this.sessionData);

		View back = findViewById(R.id.toolbar_back);

		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(onClickListener);
	}


	private void clearBitmap() {
		paintView.clear();
	}

	private void getPDFFilePaths() {

		LlegandoDataSource db = LlegandoDataSource.getInstance(this);
		db.open();
		int max = 0;
		int resource = 0;
		boolean hasUrlNotDownloaded = false;
		for (ItineraryPackage pkg : this.itinerary.packages) {
			DeliveryEvent ev = pkg.getLastDeliveryEvent();
			// A package with no delivery event adds nothing: no limit, no PDFs, no bare signature.
			if (ev == null) {
				continue;
			}
			switch (ev.status) {
				case "OK":
					max = getSessionData(this).getInt("MAX_SIGNATURES_ON_SUCCESS");
					resource = R.string.parada_exitosa;
					break;
				case "PARTIAL":
					max = getSessionData(this).getInt("MAX_SIGNATURES_ON_PARTIAL");
					resource = R.string.parada_parcial;
					break;
				case "ERROR":
					max = getSessionData(this).getInt("MAX_SIGNATURES_ON_FAILURE");
					resource = R.string.parada_fallida;
					break;
				// Any other status gets max 0, so it fails the check below and its PDFs are
				// skipped.
				default:
					max = 0;
					resource = R.string.parada;
			}
			// Counts documents already signed for this item; MaxControl keeps it to compute the
			// remaining allowance.
			int num_signs = db.getDocumentsSigned(ev.itinerary_item_id);
			Util.log("SIGNATURES99", "num_signs: " + num_signs + " itinerary_item_id: " + ev.itinerary_item_id + " ev.id: " + ev.id + ", ev.status: " + ev.status);
			this.maxsControl.put(ev.id, new MaxControl(max, num_signs, resource, ev.status));
			Util.log("SIGNATURES99", "num_signs: " + num_signs + " itinerary_item_id: " + ev.itinerary_item_id + " ev.id: " + ev.id + ", ev.status: " + ev.status);
			Util.log("SIGNATURES99", "max contro: ");
			// OK events are always included. Other events are included only while under their
			// limit: a PARTIAL limit of 2 with 2 already signed is skipped, with 1 signed it is
			// included.
			if (num_signs < max || ev.status.equals("OK")) {
				List<PDFModel> localPdf = db.getDocumentsPdfForSign(itineraryId, ev.itinerary_item_id);
				Util.log("SIGNATURES99", " pdfList: " + this.pdfList.size());
				if (localPdf.size() > 0) {
					boolean has_url = false;
					for (int i = 0; i < localPdf.size(); i++) {
						PDFModel pdf = localPdf.get(i);
						pdf.evId = ev.id;
						if (pdf.hasUrl()) {
							has_url = true;
						}
						// A PDF with status 0 raises the not-downloaded warning, shown once after
						// the loop.
						if (pdf.status == 0) {
							hasUrlNotDownloaded = true;
						}
					}
					// The event's PDFs still go into pdfList below; an event with no PDFs at all
					// gets neither PDFs nor a bare signature.
					if (!has_url) {
						Util.log("SIGNATURES99", " NO has url num_signs: " + num_signs + " itinerary_item_id: " + ev.itinerary_item_id + " ev.id: " + ev.id + ", ev.status: " + ev.status);
						this.aloneSigns.add(new AloneSign(ev.id, ev.itinerary_item_id, ev.contact_national_nid));
					}
				}
				this.pdfList.addAll(localPdf);
			}
		}
		if (hasUrlNotDownloaded) {
			Util.showConfimration(this, getString(R.string.popup_title_warning), getString(R.string.error_pdf_not_dowloaded_yet), null, false);
		}
		db.close();
		// With nothing to sign, confirming the warning finishes with RESULT_CANCELED.
		if (this.pdfList.size() == 0 && this.aloneSigns.size() == 0) {
			Util.showConfimration(this, getString(R.string.popup_title_warning), getString(R.string.error_no_pdf_files_found), (dialog, which) -> {
				SentResult(RESULT_CANCELED);
			}, false);
			return;
		}
		Util.log("SIGNATURES99", "pdfList size: " + pdfList.size());
	}

	private void setFileName() {
		// The temp file name prefix joins the itinerary id and the package's item id.
		String file_name = itineraryId + "_" + pack.itinerary_item_id + "_signature_";
		try {
			tempFile = FileHelper.createTempFile(this, file_name, ".jpg");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sentSigned() {
		// With no drawing, confirming the warning finishes with RESULT_CANCELED.
		if (!paintView.havePainted()) {
			Util.showConfimration(this, getString(R.string.popup_title_warning), getString(R.string.popup_no_signtature), (dialog, which) -> {
				SentResult(RESULT_CANCELED);
			}, true);

		} else {
			try {
				Bitmap bitmap = paintView.getBimatp();
				FileOutputStream out = new FileOutputStream(tempFile);
				// Quality 100 JPEG; each send press overwrites the same temp file.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				// With PDFs the user picks documents; otherwise only the bare signatures of
				// aloneSigns are saved after confirmation.
				if (pdfList.size() > 0) {
					Util.log("SIGNATURES99", " has documents urls");
					DisplaySelectionDialog();
				} else {
					// An empty name is formatted into the confirmation text because no document is
					// named.
					String warning = "";
					Util.showConfimration(this, getString(R.string.popup_title_warning), getString(R.string.confirm_signature_warning, warning), (dialog, which) -> {
						JustSave();
					}, true);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Util.log("SIGNATURES99", e.getMessage());
			}
		}
	}

	/**
	 * Splits pdfList into mandatory indexes and optional display names, with indexs linking each
	 * name back to pdfList.
	 */
	public String[] getPdfFileNames() {
		// Rebuilt on every call, so earlier entries must not remain
		this.mandatoryForSuccess.clear();
		this.indexs.clear();
		List<String> fileNames = new ArrayList<>();
		for (int i = 0; i < this.pdfList.size(); i++) {
			PDFModel pdf = this.pdfList.get(i);
			MaxControl max = this.maxsControl.get(pdf.evId);
			// An OK event whose remaining allowance is 1 or less makes its PDFs mandatory. For
			// example, with limit 3 and 2 signed, Left is 1 and the PDF is mandatory; with 0
			// signed, Left is 3 and it is optional.
			if (max.evStatus.equals("OK") && max.Left() <= 1) {
				Util.log("SIGNATURES99", "pdf.id: " + pdf.id + " is mandatory: pdf.evId: " + pdf.evId + " pdf itemid: " + pdf.itinerary_item_id);
				this.mandatoryForSuccess.add(i);
			} else {
				Util.log("SIGNATURES99", "pdf.id: " + pdf.id + " pdf.evid: " + pdf.evId + " pdf itemid: " + pdf.itinerary_item_id);
				DocumentUrl doc = pdf.document;
				// The key is the position this name will take in fileNames, taken before the add.
				this.indexs.put(fileNames.size(), i);
				// The label is the document's filename, or its nid when the filename is empty.
				if (doc.filename != null && !doc.filename.isEmpty()) {
					fileNames.add(doc.filename);
				} else {
					fileNames.add(doc.nid);
				}
			}
		}
		String[] names = new String[fileNames.size()];
		fileNames.toArray(names);
		return names;
	}

	/**
	 * Offers a multi-choice list when there are two or more optional PDFs; otherwise shows a
	 * confirmation naming every PDF that will be signed.
	 */
	private void DisplaySelectionDialog() {
		String[] nameList = getPdfFileNames();
		final ArrayList<Integer> selectedItems = new ArrayList<>();
		if (nameList.length > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_files)
					.setMultiChoiceItems(nameList, null, (dialog, index, isChecked) -> {
						if (isChecked) {
							selectedItems.add(index);
						} else if (selectedItems.contains(index)) {
							// Integer.valueOf makes this remove the value, not the element at that
							// position.
							selectedItems.remove(Integer.valueOf(index));
						}
					})
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						try {
							SaveSelected(selectedItems);
						} catch (IOException e) {
							e.printStackTrace();
						}
					})
					.setNegativeButton(R.string.cancel, (dialog, which) -> {
						// Cancel finishes with RESULT_OK without saving anything, including the
						// mandatory PDFs and aloneSigns.
						SentResult(RESULT_OK);
					});
			builder.create().show();
		} else {
			// pdfList is non-empty here because sentSigned calls this only when it has entries.
			Util.log("SIGNATURES99", "Status MaxControl " + this.maxsControl.get(this.pdfList.get(0).evId).evStatus);
			String warning_name = "";
			// Preselects position 0 when there is one optional PDF; indexs maps it to its pdfList
			// index.
			if (nameList.length == 1) {
				selectedItems.add(0);
				DocumentUrl doc = this.pdfList.get(this.indexs.get(0)).document;
				if (TextUtils.isEmpty(doc.filename)) {
					warning_name = doc.nid;
				} else {
					warning_name = doc.filename;
				}
			}
			Util.log("SIGNATURES99", "1 warning_name:  " + warning_name);
			Util.log("SIGNATURES99", "mandatoryForSuccess count " + mandatoryForSuccess.size());
			// Mandatory names are appended after the optional one, comma-separated: optional
			// "a.pdf" with mandatory nid "b" gives "a.pdf, b".
			for (Integer i : this.mandatoryForSuccess) {
				DocumentUrl doc = this.pdfList.get(i).document;
				if (warning_name.length() > 0) {
					warning_name += ", ";
				}
				if (TextUtils.isEmpty(doc.filename)) {
					warning_name += doc.nid;
				} else {
					warning_name += doc.filename;
				}
			}
			Util.log("SIGNATURES99", "2 warning_name:  " + warning_name);
			String finalWarning_name = warning_name;
			Util.showConfimration(this, getString(R.string.popup_title_warning), getString(R.string.confirm_signature_warning, finalWarning_name), (dialog, which) -> {
				try {
					SaveSelected(selectedItems);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}, true);
		}
	}

	/**
	 * Reads the signature file once, hashes the selected optional PDFs and then the mandatory
	 * ones, and finally writes the bare signatures and finishes through JustSave.
	 */
	private void SaveSelected(List<Integer> selectedItems) throws IOException {
		ByteArrayOutputStream byteBuffer = getByteArrayOutStreamFromFile(tempFile.getAbsolutePath());
		LlegandoDataSource db = LlegandoDataSource.getInstance(this);
		db.open();
		// An empty indexs means no optional PDFs exist, so selection positions are not looked up.
		if (this.indexs.size() > 0) {
			for (Integer item : selectedItems) {
				int pdfIndex = this.indexs.get(item);
				PDFModel pdf = this.pdfList.get(pdfIndex);
				Util.log("SIGNATURES99", "PDF not mandatory: pdf.id: " + pdf.id + " pdf.evid: " + pdf.evId + " pdf itemid: " + pdf.itinerary_item_id);
				this.ProcessHash(pdf.evId, pdf, byteBuffer, db);
			}
		}
		for (int pdfIndex : this.mandatoryForSuccess) {
			PDFModel pdf = this.pdfList.get(pdfIndex);
			Util.log("SIGNATURES99", "PDF mandatory: pdf.id: " + pdf.id + " pdf.evid: " + pdf.evId + " pdf itemid: " + pdf.itinerary_item_id);
			this.ProcessHash(pdf.evId, pdf, byteBuffer, db);
		}
		db.close();
		JustSave();
	}

	/**
	 * When the PDF has a URL and its local file exists, the hash covers the signature bytes
	 * followed by the PDF bytes; otherwise it covers the signature bytes alone.
	 */
	private void ProcessHash(int evId, PDFModel pdf, ByteArrayOutputStream byteBuffer, LlegandoDataSource db) throws IOException {
		String hash = "";
		if (pdf.hasUrl() && pdf.file.exists()) {
			Util.log("SIGNATURES99", "PDF PATH FOR SIGN: " + pdf.file.getAbsolutePath());
			ByteArrayOutputStream copied = getByteArrayOutStreamFromFile(pdf.file.getAbsolutePath());
			// The PDF goes after a copy of the signature bytes, so byteBuffer stays the signature
			// alone for the next PDF.
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			byteBuffer.writeTo(signed);
			signed.write(copied.toByteArray());
			hash = GetSHA512Cheksum(signed.toByteArray());
		} else {
			hash = GetSHA512Cheksum(byteBuffer.toByteArray());
		}
		Util.log("SIGNATURES99", "itinerary item id for num signatures insert: " + pdf.itinerary_item_id);
		// The row stores the PDF id as text, the event id, the item id, the signature path and the
		// hash, with the flag false.
		Util.log("SIGNATURES99", "new id: " + db.insertSignatureWithPdf(String.valueOf(pdf.id), evId, pdf.itinerary_item_id, tempFile.getAbsolutePath(), hash, false));
	}

	/**
	 * Writes one signature row with an empty hash for each entry in aloneSigns, then finishes with
	 * RESULT_OK.
	 */
	private void JustSave() {
		if (this.aloneSigns.size() > 0) {
			LlegandoDataSource db = LlegandoDataSource.getInstance(this);
			db.open();
			for (AloneSign aloneSign : this.aloneSigns) {
				db.insertSignature(aloneSign.evId, aloneSign.itinerary_item_id, tempFile.getAbsolutePath(), "", false);
				Util.log("SIGNATURES99", "signature inserted: " + tempFile.getAbsolutePath());
			}
			db.close();
		}
		SentResult(RESULT_OK);
	}

	/**
	 * Loads the whole file into memory, reading up to 1024 bytes per call until read returns -1.
	 */
	private ByteArrayOutputStream getByteArrayOutStreamFromFile(String filePath) throws IOException {
		FileInputStream fi = new FileInputStream(filePath);

		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len;
		while ((len = fi.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		fi.close();
		return byteBuffer;
	}

	private String GetSHA512Cheksum(byte[] array) {
		try {
			// SHA-512 gives 64 bytes, which become 128 hex characters; any exception yields an
			// empty string instead.
			byte[] sha512 = MessageDigest.getInstance("SHA-512").digest(array);
			return printableHexString(sha512);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	private String printableHexString(byte[] data) {
		StringBuilder hexString = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xFF turns the signed byte into 0 to 255: byte -1 gives "ff", and 10
			// gives "a", which the loop pads to "0a".
			String hex = Integer.toHexString(0xFF & b);
			while (hex.length() < 2) {
				hex = "0" + hex;
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}

	private void SentResult(int status) {

		setResult(status);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Removes the temporary signature file before the activity closes.
		tempFile.delete();
		super.onBackPressed();
	}

	/**
	 * Per-event signature allowance: the configured maximum, the count already signed, a status
	 * label resource and the event status.
	 */
	private class MaxControl {
		public int max;
		public int count;
		public int resource;
		public String evStatus;

		public MaxControl(int max, int count, int resource, String evStatus) {
			this.max = max;
			this.count = count;
			this.resource = resource;
			this.evStatus = evStatus;
		}

		/**
		 * Remaining signatures allowed; it can be zero or negative when the count meets or passes
		 * the maximum.
		 */
		public int Left() {
			return this.max - this.count;
		}
	}

	/**
	 * An event to record with a signature but no PDF hash.
	 */
	private class AloneSign {
		public int evId;
		public String itinerary_item_id;
		public String contact_national_id;

		public AloneSign(int id, String itinerary_item_id, String contact_national_id) {
			this.evId = id;
			this.itinerary_item_id = itinerary_item_id;
			this.contact_national_id = contact_national_id;
		}
	}

}
