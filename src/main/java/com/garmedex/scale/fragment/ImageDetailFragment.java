/*
 * Shows one image on a pager page and lets the user zoom it, tap it and save it. The fragment
 * arguments carry a main image address and a preview address. onCreate reads them, and
 * onCreateView inflates the views, starts the preview download and connects PhotoViewAttacher taps
 * and long presses to the hosting ImagePagerActivity. onActivityCreated then loads the main image
 * by one of three paths, chosen by the address prefix. Remote images also get a blurred,
 * downscaled background, which is built once on a worker thread and kept in the image loader's
 * disk cache under the address plus "blur". A long press leads, through the activity, to
 * SavePictureTask, which writes the current image into FileUtil.PICTURE_PATH and asks the media
 * scanner to index it.
 */
package com.garmedex.scale.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.ImagePagerActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.widget.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

/**
 * The host must be an ImagePagerActivity, because the tap, long-press and save handlers cast
 * getActivity() to it; any other host fails with a ClassCastException on those gestures.
 */
public class ImageDetailFragment extends Fragment {
	private String mImageUrl;

	/**
	 * Preview address from the "loaded" argument, shown in preImageView while the main image
	 * downloads; it is used only when it starts with http.
	 */
	private String loadedUrl;

	private ImageView mImageView;

	private ImageView preImageView;

	/**
	 * Background view that receives the blurred copy of a remote image; it stays hidden until that
	 * copy is ready.
	 */
	private ImageView ivBgPic;

	private ProgressBar progressBar;

	/**
	 * Adds zoom and tap handling to mImageView; update() is called after each main image arrives
	 * so it works on the new bitmap.
	 */
	private PhotoViewAttacher mAttacher;
	private ImagePagerActivity.OnClickPageListener onClickPageListener;

    /**
     * When true, a tap runs the activity's runAnimation; when false, a tap closes the activity. It
     * defaults to false.
     */
    private boolean needBar;

	public void setOnClickPageListener(ImagePagerActivity.OnClickPageListener onClickPageListener) {
		this.onClickPageListener = onClickPageListener;
	}

	/**
	 * 传入图片URL地址
	 * 
	 * @param imageUrl
	 * @param big_url
	 */
	public static ImageDetailFragment newInstance(String imageUrl, String big_url) {
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle args = new Bundle();
		args.putString("url", big_url);
		args.putString("loaded", imageUrl);
		f.setArguments(args);

		return f;
	}

    /**
     * Same as the two-argument factory, but it also stores needBar to choose what a tap does.
     */
    public static ImageDetailFragment newInstance(String imageUrl, String big_url,boolean needBar) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString("url", big_url);
        args.putString("loaded", imageUrl);
        args.putBoolean("needBar", needBar);
        f.setArguments(args);

        return f;
    }

	/**
	 * 空构造函数
	 */
	public ImageDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each value falls back to null or false when no Bundle was set, for example when the
		// empty constructor is used on its own.
		mImageUrl = getArguments() != null ? getArguments().getString("url")
				: null;
		loadedUrl = getArguments() != null ? getArguments().getString("loaded")
				: null;
        needBar = getArguments() != null ? getArguments().getBoolean("needBar",false)
                : false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment,
				container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
        preImageView = (ImageView) v.findViewById(R.id.preImage);
		ivBgPic = (ImageView) v.findViewById(R.id.ivBgPhoto);

		// The preview is fetched without a target view, so the listener copies the bitmap into
		// preImageView itself; previews whose address does not start with http are ignored.
		if (loadedUrl != null && loadedUrl.startsWith("http")) {
			ImageLoader.getInstance().loadImage(loadedUrl,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
                            preImageView.setImageBitmap(loadedImage);
						}
					});
		}

		mAttacher = new PhotoViewAttacher(mImageView);

		// A long press asks the activity to show its action window. A click in that window hides
		// the window and runs a new SavePictureTask. Returning false does not report the long
		// press as consumed.
		mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				((ImagePagerActivity) getActivity())
						.longClickOperation(new View.OnClickListener() {
							public void onClick(View v) {
								((ImagePagerActivity) getActivity()).hideBottomWindow();
								((ImagePagerActivity) getActivity()).runTask(
										new SavePictureTask(), "");
							}
						});
				return false;
			}
		});

		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View arg0, float arg1, float arg2) {
                if(needBar) {
                    ((ImagePagerActivity) getActivity()).runAnimation();
                }else{
                    ((ImagePagerActivity)getActivity()).finishThisActivity();
                }
			}
		});

		progressBar = (ProgressBar) v.findViewById(R.id.loading);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so all views and mAttacher already exist. For a remote
		// image the loader binds the bitmap to mImageView itself, and the listener only manages
		// the spinner, the preview and the blur.
		if (mImageUrl != null && mImageUrl.startsWith("http")) {
			ImageLoader.getInstance().displayImage(
					mImageUrl, mImageView,
                    new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The main and background views stay invisible until the blurred
							// background is ready, so both appear together.
							progressBar.setVisibility(View.VISIBLE);
							mImageView.setVisibility(View.INVISIBLE);
							ivBgPic.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// Maps the loader's failure type to a short toast message, then hides
							// both the spinner and the image.
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "下载错误";
								break;
							case DECODING_ERROR:
								message = "图片无法显示";
								break;
							case NETWORK_DENIED:
								message = "网络有问题，无法下载";
								break;
							case OUT_OF_MEMORY:
								message = "图片太大无法显示";
								break;
							case UNKNOWN:
								message = "未知的错误";
								break;
							}
							Toast.makeText(mImageView.getContext(), message,
									Toast.LENGTH_SHORT).show();

							progressBar.setVisibility(View.GONE);
							mImageView.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, final Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                            mAttacher.update();

                            preImageView.setImageBitmap(null);
                            preImageView.setVisibility(View.GONE);

                            String blurUrl = "";
                            if (imageUri.contains("?")) {
                                try {
                                    blurUrl = imageUri.substring(0,
                                            imageUri.indexOf("?"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (blurUrl == null || "".equals(blurUrl)) {
                                blurUrl = imageUri;
                            }

                            final String blurImgUrl = blurUrl;

                            // Reuses a blurred copy already on disk; otherwise one is built on
                            // BaseActivity.executorService instead of the main thread.
                            File f = DiskCacheUtils.findInCache(blurUrl + "blur",
                                    ImageLoader.getInstance().getDiskCache());
                            if (f != null && f.exists()) {
                                ImageLoader.getInstance().displayImage(blurUrl + "blur",
                                        ivBgPic);
                                mImageView.setVisibility(View.VISIBLE);
                                ivBgPic.setVisibility(View.VISIBLE);
                            } else { // 异步开启模糊图的创建
								BaseActivity.executorService.submit(new Runnable() {
									@Override
									public void run() {
										if (loadedImage != null) {
											// Blurs a copy at one third of each side, for example
											// 900x600 becomes 300x200. This cuts the pixels the
											// radius-20 blur must process by about nine times.
											Bitmap bMap = Bitmap
													.createScaledBitmap(
															loadedImage,
															loadedImage.getWidth() / 3,
															loadedImage.getHeight() / 3,
															false);
											Bitmap blurBmp = BitmapUtil
													.doBlur(bMap, 20);
											// If blurring yields nothing, only the main image is
											// revealed and nothing is cached, so the next load
											// tries again.
											if (blurBmp == null) {
												mImageView.post(new Runnable() {
													@Override
													public void run() {
														mImageView.setVisibility(View.VISIBLE);
													}
												});
												return;
											}
											// The scaled copy is recycled only when it is neither
											// the blur result nor the source bitmap, because those
											// may be the same object and are still in use.
											if (!bMap.equals(blurBmp) && !bMap.equals(loadedImage)) {
												bMap.recycle();
												bMap = null;
											}
											try {
												// Saves under the query-free key plus "blur" so the
												// disk check above finds it next time; a failed save
												// is only printed.
												ImageLoader.getInstance().getDiskCache().save(blurImgUrl + "blur", blurBmp);
											} catch (Exception e) {
												e.printStackTrace();
											}

											// View work is posted back to the main thread. The
											// background is loaded from the cache by its key, and
											// both views fade in from half opacity over 200 ms,
											// becoming visible when the fade ends.
											mImageView.post(new Runnable() {
												@Override
												public void run() {
                                                    ImageLoader.getInstance().displayImage(blurImgUrl + "blur", ivBgPic);
                                                    ivBgPic.clearAnimation();
													Animation anim = new AlphaAnimation(0.5f, 1.0f);
													anim.setDuration(200);
													anim.setAnimationListener(new Animation.AnimationListener() {
														@Override
														public void onAnimationStart(Animation animation) {
														}

														@Override
														public void onAnimationRepeat(Animation animation) {
														}

														@Override
														public void onAnimationEnd(Animation animation) {
															ivBgPic.setVisibility(View.VISIBLE);
															mImageView.setVisibility(View.VISIBLE);
														}
													});
													ivBgPic.startAnimation(anim);
													mImageView.startAnimation(anim);
												}
											});
										}
									}
								});
							}
						}
					});
		} else if (mImageUrl != null && mImageUrl.startsWith("udid://")) {
			String content = mImageUrl.substring("udid://".length());
			Bitmap bitmap = BitmapUtil
					.createQRImage(content, CONSTANTS.SCREEN_WIDTH);
			mImageView.setImageBitmap(bitmap);
			mImageView.setTag(bitmap);
		} else {
			// Any other address, including null, goes through the loader with a placeholder for
			// empty addresses and RGB_565, which uses two bytes per pixel instead of four.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.pic_default)
					.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
					.cacheOnDisc(true).considerExifParams(true).build();
			// Decode size: an address starting with "file" gets a square of the edge returned by
			// BitmapUtil.getDecodeEdge. Otherwise, screens wider than 700 get 480x480 and others
			// get 300x300; for example, a 720-wide screen gives 480.
			int width = -1;
			if (mImageUrl != null && mImageUrl.startsWith("file")) {
				String path = mImageUrl.substring("file://".length());
				width = BitmapUtil.getDecodeEdge(path);
			}

			ImageSize imageSize;
			if (width > 0) {
				imageSize = new ImageSize(width, width);
			} else if (CONSTANTS.SCREEN_WIDTH > 700) {
				imageSize = new ImageSize(480, 480);
			} else {
				imageSize = new ImageSize(300, 300);
			}
			// With NonViewAware the loader does not set the bitmap on any view, so
			// onLoadingComplete sets it on mImageView by hand.
			ImageLoader.getInstance().displayImage(mImageUrl,
                    new NonViewAware(imageSize, ViewScaleType.fromImageView(mImageView)), options, 
                    new SimpleImageLoadingListener(){
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            progressBar.setVisibility(View.VISIBLE);
                            mImageView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            String message = null;
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "下载错误";
                                    break;
                                case DECODING_ERROR:
                                    message = "图片无法显示";
                                    break;
                                case NETWORK_DENIED:
                                    message = "网络有问题，无法下载";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "图片太大无法显示";
                                    break;
                                case UNKNOWN:
                                    message = "未知的错误";
                                    break;
                            }
                            Toast.makeText(mImageView.getContext(), message,
                                    Toast.LENGTH_SHORT).show();

                            progressBar.setVisibility(View.GONE);
                            mImageView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, final Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);

                            mImageView.setImageBitmap(loadedImage);
                            progressBar.setVisibility(View.GONE);
                            mImageView.setVisibility(View.VISIBLE);

                            mAttacher.update();

                            preImageView.setImageBitmap(null);
                            preImageView.setVisibility(View.GONE);

                            if (loadedImage != null) {
                                System.out.println("loaderImage:"
                                        + loadedImage.getWidth() + ":"
                                        + loadedImage.getHeight());
                            }
                        }
                    });
		}
	}

	/**
	 * Saves the shown image off the main thread and reports the outcome through Respond data:
	 * "success", "exist" or any other value.
	 */
	private class SavePictureTask extends AsyncTask<String, Void, Respond> {
		// Taken when the save starts, so the task still finishes once the page has closed.
		private final Context context = getActivity();

		@Override
		protected Respond doInBackground(String... params) {
			Bitmap bitmap;
			// QR images exist only in the view tag; other images are loaded again synchronously
			// through the loader.
			if (mImageUrl != null && mImageUrl.startsWith("udid://")) {
				bitmap = (Bitmap) mImageView.getTag();
			} else {
				bitmap = ImageLoader.getInstance().loadImageSync(
						mImageUrl);
			}
			Respond res = new Respond();
			if (bitmap == null) {
				res.setData("fail");
			} else {
				String name = "defalut";

				String urlNoQuery = mImageUrl;
				if (mImageUrl.contains("?")) {
					urlNoQuery = mImageUrl
							.substring(0, mImageUrl.indexOf("?"));
				}
				String[] array = urlNoQuery.split("/");
				if (array.length > 1) {
					name = array[array.length - 1];
				}
				if (name.contains("!")) {
					name = name.split("!")[0];
				}

				if (!(name.endsWith("jpg") || name.endsWith("png") || name
						.endsWith("JPG"))) {
					name += ".jpg";
				}

				// Creates the picture folder on first use.
				File file = new File(FileUtil.PICTURE_PATH);
				if (!file.exists()) {
					file.mkdirs();
				}

				name = FileUtil.PICTURE_PATH + name;

				String data = BitmapUtil.cacheBMP(bitmap, name);
				res.setData(data);
				// Only a successful write is announced to the media scanner, so the picture
				// appears in galleries.
				if (data.equals("success")) {
					Intent scanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(new File(name));
					scanIntent.setData(uri);
					context.sendBroadcast(scanIntent);
				}
			}

			return res;
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			String data = result.getData();
			// A null result is treated like any unknown value and reported as a failure.
			if (data == null) {
				data = "";
			}
			if (data.equals("success")) {
				Toast.makeText(context,
						"保存成功！保存文件夹为" + FileUtil.PICTURE_PATH,
						Toast.LENGTH_SHORT).show();
			} else if (data.equals("exist")) {
				Toast.makeText(context, "已经保存过了！", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(context, "保存失败！", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
