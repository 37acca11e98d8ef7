/*
 * Keeps the URL in the fragment's arguments, which survive the fragment being recreated. The
 * dialog's only content is an ImageView that Picasso loads from that URL when the view is built.
 */
package com.brilemex.llegando.util;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the image at a URL in a dialog; a tap on the image closes it.
 */
public class ImageDialogFragment extends DialogFragment {

    private static final String URL = "url";

    public void show(FragmentManager manager, String tag, String url) {
        Bundle arguments = new Bundle();
        arguments.putString(URL, url);
        setArguments(arguments);
        show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only drops the title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        // The view bounds follow the image's aspect ratio, so the dialog wraps the picture instead
        // of leaving blank bands.
        image.setAdjustViewBounds(true);
        image.setOnClickListener(v -> dismiss());
        Picasso.with(getActivity()).load(getArguments().getString(URL)).into(image);
        return image;
    }
}
