/*
 * A WebView that hands each scroll position change to at most one registered listener, passing the
 * new and old horizontal and vertical offsets unchanged.
 */
package http;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its scrolling to one listener.
 */
public class scroolWebView extends WebView {

	public interface OnCustomScroolChangeListener {
		void onCustomScroolChange(int l, int t, int oldl, int oldt);
	}

	public OnCustomScroolChangeListener scroolChangeListener;

	public scroolWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCustomScroolChangeListener(OnCustomScroolChangeListener listener) {
		scroolChangeListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, the superclass still handles the scroll and nothing is forwarded.
		if (scroolChangeListener != null) {
			scroolChangeListener.onCustomScroolChange(l, t, oldl, oldt);
		}
	}
}
