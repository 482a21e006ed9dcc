/*
 * Shows the signed-in account's email next to a QR code built from it, and lets the user share
 * that code as an image to another app. The on-screen code is drawn only after the image view has
 * been laid out, so it can match the view's width. The share path builds its own code at a fixed
 * 500 by 500 and hands it over through a content URI. Both paths use the same payload: the email
 * behind a fixed prefix, then Base64-encoded.
 */
package com.velnovex.dialogs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.EncodeHintType;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.utils.FontUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.glxn.qrgen.android.QRCode;

public class ShareQRCodeDialog extends DialogFragment {
    @BindView(R.id.tv_email)
    TextView tvEmail;
    @BindView(R.id.img_qr_code)
    ImageView imgQrCode;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style with the app's dialog theme, set in onCreate so it takes effect before
        // the dialog window is created.
        setStyle(STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_fragment_qrcode_share, container, false);
        // Binding has to come before any use of tvEmail or imgQrCode, which stay null until it
        // runs.
        ButterKnife.bind(this, view);
        FontUtil.overrideFonts(inflater.getContext(), view);

        final String email = AccountManager.sharedInstance().account.emailAddress;
        tvEmail.setText("Email: " + email);

        // Before layout the view's width is 0, so the code is built only once the first layout
        // pass gives imgQrCode a real size.
        imgQrCode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final String privateKey = "MeshtekEmail:" + email;
                // The listener removes itself at once, so later layout passes don't build the
                // bitmap again.
                imgQrCode.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Base64.DEFAULT wraps long output and ends it with a newline, so the text inside
                // the QR code carries that trailing line break.
                byte[] strToByte = Base64.encode(privateKey.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                String encodedString = new String(strToByte, StandardCharsets.UTF_8);
                // The width is used for both sides to keep the code square, and a margin hint of 1
                // keeps the quiet border at one module.
                int dimenX = imgQrCode.getWidth();
                QRCode qrCode = QRCode
                        .from(encodedString)
                        .withSize(dimenX, dimenX)
                        .withHint(EncodeHintType.MARGIN, 1);
                final Bitmap qRBitmap = qrCode.bitmap();
                imgQrCode.setImageBitmap(qRBitmap);
            }
        });
        return view;
    }

    @OnClick({R.id.img_close, R.id.img_share})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_close:
                dismiss();
                break;
            case R.id.img_share:
                final String privateKey = "MeshtekEmail:" + AccountManager.sharedInstance().account.emailAddress;
                byte[] strToByte = Base64.encode(privateKey.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                String encodedString = new String(strToByte, StandardCharsets.UTF_8);
                QRCode qrCode = QRCode
                        .from(encodedString)
                        .withSize(500, 500)
                        .withHint(EncodeHintType.MARGIN, 1);
                // This file is always 500 px square, whatever size the code has on screen.
                final File qRFile = qrCode.file();

                //Prepare share intent
                final Uri imageUri = FileProvider.getUriForFile(
                        imgQrCode.getContext(),
                        imgQrCode.getContext().getApplicationContext().getPackageName() + ".fileprovider", qRFile);
                final Intent imageShareIntent = new Intent(Intent.ACTION_SEND);
                // Lets the receiving app read the content URI without holding a storage permission
                // of its own.
                imageShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageShareIntent.setType("image/*");
                imageShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                startActivity(imageShareIntent);
                break;
        }
    }
}
