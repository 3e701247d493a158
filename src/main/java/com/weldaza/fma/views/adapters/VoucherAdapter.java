/*
 * Shows vouchers in a sectioned list, each row with title, location, code, expiry date, status,
 * fine print and a barcode for the code. The barcode format comes from the gym settings in the
 * session, with Code 39 when there are none. The code is zero-padded for EAN formats, then drawn
 * to a bitmap on a background thread and handed back to the UI thread. An LRU cache keyed by the
 * padded code lets later binds of the same code show it at once. Rows get one of two color schemes
 * depending on whether the voucher is unused.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.realfc.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.DateFormat;
import java.util.List;

public class VoucherAdapter extends SectionedAdapter<PKVVoucher> {
	/**
	 * Short date style of the default locale, used for the expiry date.
	 */
	private final DateFormat dateFormat = DateFormat
			.getDateInstance(DateFormat.SHORT);

	/**
	 * Keyed by padded voucher code, sized in kilobytes; a bitmap goes in only once it has been
	 * shown.
	 */
	private LruCache<String, Bitmap> bitmapCache;

	public VoucherAdapter(Context context, List<PKVVoucher> data) {
		super(context, R.layout.collapsible_header_row, android.R.id.text1,
				data, null);

		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;

		// With a 64 MB heap limit, maxMemory()/1024 is 65536 KB and the cache gets 8192 KB; sizeOf
		// must report kilobytes too for entry sizes to match that limit.
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return sizeInKb(key, bitmap);
			}

			// A 500x100 ARGB_8888 bitmap is 200,000 bytes, which integer division turns into 195
			// KB.
			protected int sizeInKb(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	@Override
	protected int getLayoutForType(int viewType) {
		return R.layout.voucher_row;
	}

	protected VoucherViewHolder createVoucherHolder(int layout, View view) {
		return new VoucherViewHolder(view);
	}

	@Override
	protected RecyclerView.ViewHolder createItemHolder(int layout, View view) {
		return createVoucherHolder(layout, view);
	}

	@Override
	protected void bindItem(int position, RecyclerView.ViewHolder holder, int type) {
		PKVVoucher item = getItem(position);
		// The session is read on each bind, so the current gym settings decide the barcode format.
		SessionManager session = SessionManager.getInstance(getContext());
		VoucherViewHolder voucherHolder = (VoucherViewHolder) holder;
		voucherHolder.titleView.setText(Html.fromHtml(item.getPerkTitle()));
		
		GymSettings gymSettings = null;
		if (session.getGymInfo() != null) {
			gymSettings = session.getGymInfo().getSettings();
		}

		// Falls back to CODE_39 when the session has no gym info.
		BarcodeFormat barcodeFormat = gymSettings == null ? BarcodeFormat.CODE_39 : gymSettings.getBarcodeType();

		voucherHolder.locationView.setText(item.getLocationName());
		voucherHolder.idView.setText(item.getVoucherCode());
		voucherHolder.expirationView.setText(dateFormat.format(item
				.getExpireDate()));
		voucherHolder.statusView.setText(item.getVoucherStatus());
		voucherHolder.finePrintView.setText(item.getFinePrint());

		// The spinner is shown and the barcode hidden first, so a reused row does not keep the
		// previous voucher's barcode; loadVoucherBarcode reverses this once a bitmap is ready.
		voucherHolder.loadingView.setVisibility(View.VISIBLE);
		voucherHolder.barcodeView.setVisibility(View.GONE);
		
		loadVoucherBarcode(item, voucherHolder.barcodeView, voucherHolder.loadingView, barcodeFormat);

		// Holders are reused for vouchers in either state, so each styling path sets every color
		// it touches.
		if (item.isUnused()) {
			styleUnusedVoucher(voucherHolder);
		} else {
			styleUsedVoucher(voucherHolder);
		}

	}

	/**
	 * The status view is left out here; each style method colors it separately.
	 */
	private void setTextColors(VoucherViewHolder holder, int color) {
		holder.titleView.setTextColor(color);
		holder.locationView.setTextColor(color);
		holder.expirationView.setTextColor(color);
		holder.idView.setTextColor(color);
	}


	private void styleUnusedVoucher(VoucherViewHolder holder) {
		// Index 1 is the top compound drawable. mutate() gives this view its own drawable state,
		// so the filter change does not spread to other views sharing the same drawable.
		Drawable statusDrawable = holder.statusView.getCompoundDrawables()[1];
		if (statusDrawable != null) {
			statusDrawable.mutate();
			// Removes any tint left by styleUsedVoucher on a reused row.
			statusDrawable.clearColorFilter();
		}

		int textColor = ContextCompat.getColor(getContext(), R.color.menuPrimaryText);
		holder.statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.successAction));
		setTextColors(holder, textColor);
	}

	private void styleUsedVoucher(VoucherViewHolder holder) {
		Drawable statusDrawable = holder.statusView.getCompoundDrawables()[1];
		if (statusDrawable != null) {
			statusDrawable.mutate();
			// SRC_ATOP tints the drawable's visible pixels with the primary text color and keeps
			// its transparency.
			statusDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.menuPrimaryText), PorterDuff.Mode.SRC_ATOP);
		}

		// The same adjusted color is used for the status and the four other texts.
		int textColor = ColorUtils.adjustColor(ContextCompat.getColor(getContext(), R.color.menuPrimaryText), 0.75f);
		holder.statusView.setTextColor(textColor);
		setTextColors(holder, textColor);
	}

	private class VoucherViewHolder extends ItemViewHolder {
		TextView statusView;
		TextView titleView;
		TextView locationView;
		TextView expirationView;
		TextView idView;
		ImageView barcodeView;
		TextView finePrintView;
		ProgressBar loadingView;

		public VoucherViewHolder(View itemView) {
			super(itemView);

			statusView = (TextView) itemView.findViewById(R.id.voucher_status);
			titleView = (TextView) itemView.findViewById(R.id.voucher_title);
			locationView = (TextView) itemView.findViewById(R.id.voucher_location);
			expirationView = (TextView) itemView.findViewById(R.id.voucher_expiration_date);
			idView = (TextView) itemView.findViewById(R.id.voucher_id);
			barcodeView = (ImageView) itemView.findViewById(R.id.voucher_barcode);
			finePrintView = (TextView) itemView.findViewById(R.id.voucher_fine_print);
			loadingView = (ProgressBar) itemView.findViewById(R.id.voucher_loading);
		}
	}

	@Override
	protected CharSequence getEmptyText() {
		// No empty-state text is supplied for this list.
		return null;
	}

	/**
	 * For EAN formats the result is the last 8 or 13 characters of a zero prefix plus the code:
	 * "1234" under EAN_8 becomes "00001234", and a 10-character code keeps only its last 8.
	 * CODE_39 and other formats are returned unchanged.
	 */
	private String padVoucherCode(String voucherCode, BarcodeFormat format) {
		switch (format) {
			case CODE_39:
				break;
			case EAN_8:
				int idLength = voucherCode.length();
				voucherCode = ("00000000" + voucherCode).substring(idLength).substring(0, 8);
				break;
			case EAN_13:
				idLength = voucherCode.length();
				voucherCode = ("0000000000000" + voucherCode).substring(idLength).substring(0, 13);
				break;
			default:
				break;
		}

		return voucherCode;
	}

	private void showBarcodeBitmap(@NonNull ImageView imageView, @NonNull ProgressBar loadingView,
								   Bitmap barcodeBitmap) {
		imageView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		imageView.setImageBitmap(barcodeBitmap);
	}

	public void loadVoucherBarcode(PKVVoucher item, final ImageView imageView, final ProgressBar loadingView,
								   final BarcodeFormat format) {
		// The padded code is both the cache key and the content encoded.
		final String code = padVoucherCode(item.getVoucherCode(), format);
		// The tag marks which code this view is now waiting for; the worker thread checks it
		// before posting.
		imageView.setTag(code);
		// Clears the previous bitmap from a reused view.
		imageView.setImageDrawable(null);

		// A cache hit is shown at once, on the calling thread.
		Bitmap cachedBitmap = bitmapCache.get(code);
		if (cachedBitmap != null) {
			showBarcodeBitmap(imageView, loadingView, cachedBitmap);
		} else {
			// Each cache miss starts its own thread; two misses for the same code each draw a
			// bitmap.
			new Thread(new Runnable() {
				public void run() {
					int width;
					int height;
					Bitmap bitmap = null;
					Resources res = getContext().getResources();

					final float SCALE_FACTOR = .9f;

					// getDimension returns pixels as a float; both sizes are scaled to 90% and
					// truncated to int.
					height = (int) (res.getDimension(R.dimen.perkville_voucher_barcode_height) * SCALE_FACTOR);
					width = (int) (res.getDimension(R.dimen.perkville_voucher_barcode_width) * SCALE_FACTOR);

					MultiFormatWriter writer = new MultiFormatWriter();
					try {
						// On WriterException the bitmap stays null, nothing is posted and the
						// spinner stays visible.
						BitMatrix result = writer.encode(code, format, width, height);
						bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						// Sets every pixel one by one, black for set modules and white otherwise,
						// so width times height setPixel calls.
						for (int i = 0; i < height; i++) {
							for (int j = 0; j < width; j++) {
								bitmap.setPixel(j, i,
										result.get(j, i) ? 0xFF000000
												: 0xFFFFFFFF);
							}
						}
					} catch (WriterException e) {
						e.printStackTrace();
					}

					// == compares identity: the result is posted only if the view's tag is still
					// this very String object, so a view rebound meanwhile keeps its own barcode.
					if (bitmap != null && imageView.getTag() == code) {
						final Bitmap barcodeBitmap = bitmap;
						// post() runs the update on the UI thread, and the cache is filled there
						// too, right after the bitmap is shown.
						imageView.post(new Runnable() {
							@Override
							public void run() {
								showBarcodeBitmap(imageView, loadingView, barcodeBitmap);
								bitmapCache.put(code, barcodeBitmap);
							}
						});

					}
				}
			}).start();
		}
	}
}
