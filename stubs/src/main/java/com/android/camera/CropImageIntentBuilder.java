/*
 * Stand-in for android-cropimage's CropImageIntentBuilder (com.android.camera, not served by any
 * registry): builds the intent that starts the stand-in crop screen CropImage.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
	private final int outputX, outputY;
	private final Uri saveUri;
	private Uri sourceImage;
	private int outputQuality = 100;

	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
		return this;
	}

	public CropImageIntentBuilder setOutputQuality(int quality) {
		this.outputQuality = quality;
		return this;
	}

	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, CropImage.class);
		intent.setData(sourceImage);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("outputQuality", outputQuality);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		return intent;
	}
}
