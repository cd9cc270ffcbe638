/*
 * Shows one photo full screen, as a page of a photo viewer. newInstance stores the file path, the
 * position and the photo count in the fragment arguments, and onCreateView reads only the path.
 * The view loads that file with Glide and bypasses both caches, or shows a placeholder if no file
 * exists at the path.
 */
package com.app.LiveGPSTracker.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.app.LiveGPSTracker.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 * Оображение фото в полноэкранном режиме
 */
public class PhotoFragment extends Fragment {

  private ImageView image;

  private View mView;

  /**
   * Create fragment
   * 
   * @param res path to the image file
   * @param pos position of the photo
   * @param size number of photos
   * @return new fragment
   */
  static PhotoFragment newInstance(String res, int pos, int size) {
    // Arguments survive the fragment being recreated by the system, unlike constructor parameters.
    PhotoFragment mPhotoFragment = new PhotoFragment();

    Bundle _args = new Bundle();
    _args.putString("res", res);
    _args.putInt("pos", pos);
    _args.putInt("size", size);
    mPhotoFragment.setArguments(_args);
    return mPhotoFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.photo_fragment_layout, container, false);
    image = (ImageView) mView.findViewById(R.id.image);
    Bundle _args = getArguments();
    String imageUrl = _args.getString("res");
    File imgDir = new File(imageUrl);

    if (imgDir.exists()) {
      // Skipping both the disk and memory caches makes Glide decode the file again on each load,
      // so a file replaced at the same path shows its current content.
      Glide.with(this).load(imgDir).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
          .fitCenter().into(image);
    } else {
      image.setImageResource(R.drawable.ic_noimage);
    }

    return mView;
  }

  /**
   * Works only after onCreateView has run, because image is assigned there.
   */
  public void setImage(int resID) {
    image.setImageResource(resID);
  }
}
