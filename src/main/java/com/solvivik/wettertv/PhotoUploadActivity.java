/*
 * Collects a weather photo with a type, category, title, name and description, and posts them as
 * one upload request. A photo comes from the gallery (request code 52) or the camera (request code
 * 53). For the camera, the path of a temporary file is kept in file. onActivityResult decodes the
 * result, and setPhoto scales it to at most 640 px on each side, may rotate it, and keeps it in
 * image. send checks that every field and image are set, then starts an ANXHTTPRequest with this
 * activity as delegate. ANXHTTPRequestFinished reads a JSON status, and on success resetForm
 * clears everything for the next upload.
 */
package com.solvivik.wettertv;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.TreeMap;

import org.json.JSONObject;

public class PhotoUploadActivity extends Base implements ANXHTTPRequestListener {

	EditText name;
	EditText title;
	EditText description;
	TextView typeLabel;
	TextView categoryLabel;
	String category;
	String type;
	/**
	 * Uri of the camera output file. It is set in selectPhoto before the camera starts and read
	 * back in onActivityResult for request code 53.
	 */
	Uri file;

	/**
	 * Scaled and possibly rotated bitmap to upload. Null means no photo is chosen, which send
	 * rejects; setPhoto recycles the previous bitmap before replacing it.
	 */
	Bitmap image = null;

	ImageView imageView;
	LinearLayout imageContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_upload);
		this.imageView = (ImageView)findViewById(R.id.image);
		this.imageContainer = (LinearLayout)findViewById(R.id.imageContainer);

		this.name = (EditText)findViewById(R.id.name);
		this.title = (EditText)findViewById(R.id.title);
		this.description = (EditText)findViewById(R.id.description);
		this.typeLabel = (TextView)findViewById(R.id.typeLabel);
		this.categoryLabel = (TextView)findViewById(R.id.categoryLabel);
		// resetForm writes to the input and label views, so it must run after they are looked up
		// above.
		this.resetForm();

		this.initSendButton();

		this.initAds();
	}
	
	/**
	 * Restores defaults: type "1" with category "spring", a pair that selectCategory also offers
	 * for that type. It also drops the image and hides its container.
	 */
	private void resetForm(){
		this.category = "spring";
		this.type = "1";
		this.title.setText("");
		this.name.setText("");
		this.description.setText("");
		this.typeLabel.setText("Wetter");
		this.categoryLabel.setText("Frühling");
		this.image = null;
		this.imageContainer.setVisibility(View.GONE);
	}

	public void selectType(View v){
		// A TreeMap sorts the display labels alphabetically, so the dialog shows them in that
		// order, and the clicked index is mapped back to a value through items.
		final TreeMap<String, String> entries = new TreeMap<String, String>();
		entries.put("Wetter", "1");
		entries.put("Unwetter", "2");

		final String[] items = entries.keySet().toArray(new String[entries.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Typ wählen");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				PhotoUploadActivity.this.type = entries.get(items[item]); 
				PhotoUploadActivity.this.typeLabel.setText(items[item]);
				// Changing the type also resets the category to a default of the new type, so
				// category always belongs to that type's list: "1" gives spring, any other value
				// gives hail.
				if(PhotoUploadActivity.this.type.equals("1")){
					PhotoUploadActivity.this.category = "spring";
					PhotoUploadActivity.this.categoryLabel.setText("Frühling");
				}else{
					PhotoUploadActivity.this.category = "hail";
					PhotoUploadActivity.this.categoryLabel.setText("Hagel");        			
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void selectCategory(View v){
		final TreeMap<String, String> entries = new TreeMap<String, String>();

		// The offered categories depend on the current type. For example, type "2" shows Blitz,
		// Hagel, Regen, Schnee and Sturm, in sorted label order.
		if(this.type.equals("1")){
			entries.put("Frühling", "spring");
			entries.put("Sommer", "summer");
			entries.put("Herbst", "autumn");
			entries.put("Winter", "winter");
		}else{
			entries.put("Hagel", "hail");
			entries.put("Sturm", "storm");
			entries.put("Blitz", "thunderstorm");
			entries.put("Schnee", "snow");
			entries.put("Regen", "rain");
		}
		final String[] items = entries.keySet().toArray(new String[entries.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Kategorie wählen");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				PhotoUploadActivity.this.category = entries.get(items[item]); 
				PhotoUploadActivity.this.categoryLabel.setText(items[item]);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void selectPhoto(View v){
		final CharSequence[] items = {"Aus Galerie auswählen",  "Foto aufnehmen"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Foto hinzufügen");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0){
					Intent pick = new Intent(Intent.ACTION_PICK);
					pick.setType("image/*");
					// onActivityResult recognises a gallery pick by request code 52.
					startActivityForResult(pick, 52);
				}else if(item == 1){
					File photo;
					try {
						// The current millisecond time makes the name unique, and delete removes
						// any file already there, so only the path is handed to the camera. If
						// creating the file throws, the camera is not launched.
						photo = PhotoUploadActivity.this.createTemporaryFile("tmp-upload-wtv-" + System.currentTimeMillis() + ".jpg");
						photo.delete();
					} catch(Exception e){
						e.printStackTrace();
						return;
					}
					Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The Uri is stored in the field because the camera result arrives later in
					// onActivityResult, which reads it back from there.
					file = Uri.fromFile(photo);
					cam.putExtra(MediaStore.EXTRA_OUTPUT, file);
					startActivityForResult(cam, 53);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void send(View v){
		// All three text fields must be non-empty and an image must be chosen; otherwise an alert
		// is shown and no request is made.
		if(this.category == null || this.type == null || this.name.getText().length() <=0 ||
				this.title.getText().length() <= 0 || this.description.getText().length() <=0 || image == null){
			this.showAlert("Fehler", "Bitte füllen Sie das Formular vollständig aus.");
			return;
		}

		// startLoading is matched by finishLoading in both request callbacks.
		this.startLoading();
		String url = "http://api.weather-portal.example/de/api/photoupload";
		ANXHTTPRequest uploadRequest = new ANXHTTPRequest();
		uploadRequest.setUrl(url);
		uploadRequest.setDelegate(this);
		// The request carries tag 51, but ANXHTTPRequestFinished here does not branch on the tag.
		uploadRequest.setTag(51);
		uploadRequest.addPostValue("weatherphoto_type", this.type);
		uploadRequest.addPostValue("weatherphoto_category", this.category);
		uploadRequest.addPostValue("weatherphoto_title", this.title.getText().toString());
		uploadRequest.addPostValue("weatherphoto_name", this.name.getText().toString());
		uploadRequest.addPostValue("weatherphoto_description", this.description.getText().toString());
		uploadRequest.addImage(image);
		uploadRequest.start();

	}

	private File createTemporaryFile(String fileName) throws Exception{
		// Temporary files go into a "tmp" folder at the external storage root, and mkdirs creates
		// that folder on first use.
		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir, "tmp");
		if(!tempDir.exists()){
			tempDir.mkdirs();
		}
		return new File(tempDir, fileName);
	}

	@Override
	public void onStart() { 
		super.onStart(); 
		this.tracker.trackPageView("/PhotoUpload");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) { 
		// Camera result: the bitmap is read from the saved file through the content resolver, the
		// file is deleted, and setPhoto gets a null uri.
		if(requestCode == 53 && resultCode == RESULT_OK){
			try {
				this.getContentResolver().notifyChange(file, null);
				ContentResolver cr = this.getContentResolver();
				Bitmap photo = MediaStore.Images.Media.getBitmap(cr, file);
				File f = new File(file.getPath());
				f.delete();
				this.setPhoto(photo, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(requestCode == 52 && resultCode == RESULT_OK){
			// Gallery result: if opening or decoding fails, photo stays null and setPhoto returns
			// without changing the current image.
			if(returnedIntent == null){ return; }
			Uri selectedImage = null;
			Bitmap photo = null;
			try {
				selectedImage = returnedIntent.getData();
				InputStream imageStream = this.getContentResolver().openInputStream(selectedImage);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];
				photo = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.setPhoto(photo, selectedImage);
		}
	}

	/**
	 * Scaling trace: a 1600x1200 image has ratio 1.33, so the factor is 640/1600 = 0.4, giving
	 * 640x480. A 1200x1600 image has ratio 0.75, so the factor is 640/1600, giving 480x640. An
	 * image within 640x640 is rescaled to its own size.
	 */
	public void setPhoto(Bitmap original, Uri uri){
		if(original == null){ return; }
		int maxHeight = 640;
		int maxWidth = 640;
		float height = original.getHeight();
		float width = original.getWidth();
		float imgRatio = width / height;

		if (width > maxWidth || height > maxHeight){
			if (imgRatio < 1){ 
				imgRatio = (float)maxHeight / height;
				width = imgRatio * width;
				height = maxHeight;
			}else{
				imgRatio = (float)maxWidth / width;
				height = imgRatio * height;
				width = maxWidth;
			}
		}
		original = Bitmap.createScaledBitmap(original,  Math.round(width), Math.round(height), false);

		try {
			Matrix mat = new Matrix();
			// The rotation comes from Utils for the given uri, and the camera path passes null. If
			// this step throws, the scaled bitmap is kept unrotated.
			float rotation = Utils.rotationForImage(this, uri);
			if(rotation != 0f){
				mat.preRotate(rotation);
				original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mat, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The old bitmap is recycled only after the new one is fully built.
		if(this.image != null){ 
			this.image.recycle();
			this.image = null;
		}
		this.image = original;
		this.updatePhoto();
	}

	public void updatePhoto(){
		this.imageContainer.setVisibility(View.VISIBLE);
		this.imageView.setImageBitmap(this.image);
	}

	/**
	 * When "status" is true, a success alert is shown and the form is reset; when it is false, an
	 * error alert is shown. A parse error or a missing key calls failedLoading instead, and
	 * finishLoading runs in every case.
	 */
	public void ANXHTTPRequestFinished(String response, int requestTag) {
		try {
			this.result = new JSONObject(response);
			if(this.result.getBoolean("status")){
				this.showAlert("Erfolg", "Vielen Dank. Ihr Foto wird nach einer positiven Überprüfung ins Angebot übernommen");
				this.resetForm();
			}else{
				this.showAlert("Fehler", "Leider ist ein Fehler aufgetreten oder die Eingabe war ungültig");
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.failedLoading();
		}
		this.finishLoading();
	}

	public void ANXHTTPRequestFailed(int requestTag) {
		this.finishLoading();
		this.failedLoading();
	}
}
