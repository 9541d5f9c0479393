/*
 * Draws one news article tile: the chosen Style selects which layout is inflated into this
 * RelativeLayout, and the setters fill in the title, image, text and speaker icon. The image view
 * is optional because a layout may omit it, so image work is skipped when it is absent. For the
 * default style with a known aspect ratio, the image width is derived from the layout's fixed
 * image height. Layout-editor previews show sample text and a stock image.
 */
package com.calravel.pra.rivers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.model.rbm.data.StationLayout;

public class ArticleThumbView extends RelativeLayout {

	public enum Style {
		DEFAULT(R.layout.view_news_rivers_article_thumb),
		NO_THUMB(R.layout.view_news_rivers_article_no_thumb),
		LARGE_THUMB(R.layout.view_news_rivers_article_large_thumb);

		/**
		 * Layout inflated for this style; ArticleAdapter also uses the enum ordinal as its
		 * recycler view type.
		 */
		public final int layoutId;

		Style(@LayoutRes int layoutId) {
			this.layoutId = layoutId;
		}
	}

	private TextView mTitle;

	@Nullable
	private ImageView mImage;

	private TextView mText;

	private View mSpeakerIcon;

	public ArticleThumbView(Context context) {
		this(context, Style.DEFAULT, null);
	}

	/**
	 * The constructors taking XML attributes ignore them and fall back to the default style with
	 * no display style, so aspect-ratio sizing does not apply there.
	 */
	public ArticleThumbView(Context context, AttributeSet attrs){
		this(context);
	}

	public ArticleThumbView(Context context, AttributeSet attrs, int defStyleAttr){
		this(context);
	}

	public ArticleThumbView(Context context, Style riversStyle, StationLayout.DisplayStyle displayStyle) {
		super(context);
		// Inflates into this view, so the lookups below find children of the chosen layout.
		inflate(context, riversStyle.layoutId, this);

		mTitle = Ui.findView(this, R.id.title);
		mImage = Ui.findView(this, R.id.image);
		mText = Ui.findView(this, R.id.text);
		mSpeakerIcon = Ui.findView(this, R.id.ic_speaker);

		int spacing = Ui.dp2px(getContext(), 8);
		setPadding(spacing, spacing, spacing, spacing);
		setBackgroundColor(getResources().getColor(R.color.river_card_background));

		// isInEditMode is true only inside layout editor previews, so this sample content does not
		// appear at runtime.
		if (isInEditMode()) {
			mTitle.setText("Today all world will be acknowledged about true power of Article Thumbnail View");
			mText.setText("Lorem ipsum dolor sit amet, consectetur adipiscing elit. Cras ut feugiat mauris, vitae convallis lacus. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Nulla facilisi. Vivamus pharetra dignissim ultricies. Curabitur lacus enim, consequat nec feugiat non, fringilla quis lacus. Ut pellentesque, metus at elementum pulvinar, ipsum felis mattis erat, eget convallis neque eros eget lacus. Proin tempus, nulla id maximus luctus, dolor enim varius arcu, at aliquam quam est vel erat.");
			if (mImage != null) mImage.setImageResource(R.drawable.default_album_art);
		}

		// Relies on the layout giving the image a fixed height. The width computed from that
		// height replaces the layout width before the view is first measured.
		if (mImage != null && riversStyle == Style.DEFAULT && displayStyle != null && displayStyle.aspectRatio != StationLayout.DisplayStyle.AspectRatio.UNKNOWN) {
			int imgBaseHeight = mImage.getLayoutParams().height;
			int width = displayStyle.aspectRatio.applyToHeight(imgBaseHeight);
			mImage.getLayoutParams().width = width;
		}
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setImage(String url) {
		// The image loader singleton loads the picture asynchronously; layouts without an image
		// view ignore the URL.
		if (mImage != null) ImageLoader.getInstance().displayImage(url, mImage);
	}

	public void setText(CharSequence text) {
		mText.setText(text);
	}

	public void setDisplayAudioIcon(boolean displaying) {
		Ui.setDisplaying(mSpeakerIcon, displaying);
	}
}
