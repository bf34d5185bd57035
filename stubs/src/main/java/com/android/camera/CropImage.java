/*
 * Stand-in for android-cropimage's crop screen (com.android.camera.CropImage, not served by any
 * registry): shows the centre square of the source image; Save scales it to outputX x outputY,
 * writes it as PNG to the output URI and returns that URI; Cancel returns RESULT_CANCELED.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
	private Bitmap mCropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			Bitmap src = BitmapFactory.decodeStream(in);
			int side = Math.min(src.getWidth(), src.getHeight());
			// The crop box is fixed in this stub and cannot be moved or resized, unlike
			// android-cropimage's crop screen, where the user drags it.
			mCropped = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
		} catch (Exception e) {
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView preview = new ImageView(this);
		preview.setImageBitmap(mCropped);
		root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button save = new Button(this);
		save.setText("Save");
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
		buttons.addView(save, new LinearLayout.LayoutParams(0, -2, 1));
		root.addView(buttons);
		setContentView(root);
	}

	void save() {
		Intent in = getIntent();
		Uri out = in.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap scaled = Bitmap.createScaledBitmap(mCropped, in.getIntExtra("outputX", mCropped.getWidth()), in.getIntExtra("outputY", mCropped.getHeight()), true);
		try (OutputStream os = getContentResolver().openOutputStream(out)) {
			scaled.compress(Bitmap.CompressFormat.PNG, in.getIntExtra("outputQuality", 100), os);
			setResult(RESULT_OK, new Intent().setData(out));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
