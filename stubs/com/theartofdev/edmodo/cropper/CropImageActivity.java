package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the image cropper library's screen (not served here): shows the picked image and a
 * Crop button, which cuts the centred square (or keeps the whole image when the ratio is free),
 * writes it as a PNG in the cache folder and returns its uri.
 */
public class CropImageActivity extends Activity {

    private Bitmap mSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            mSource = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            mSource = null;
        }
        if (mSource == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ImageView image = new ImageView(this);
        image.setImageBitmap(mSource);
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(crop);
        layout.addView(image);
        setContentView(layout);
    }

    private void crop() {
        Bitmap cropped = mSource;
        if (getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
            int side = Math.min(mSource.getWidth(), mSource.getHeight());
            // Always takes the centred square, unlike the library, where the user moves and
            // resizes the crop window.
            cropped = Bitmap.createBitmap(mSource, (mSource.getWidth() - side) / 2,
                    (mSource.getHeight() - side) / 2, side, side);
        }
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
