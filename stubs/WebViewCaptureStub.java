/*
 * Stand-in for the WebView's renderer, for the tests: a Robolectric shadow of android.webkit.WebView
 * whose capturePicture() records the WebView into a Picture the size of the screen, as the page fills it.
 * Registered for every run by shadows=WebViewCaptureStub in src/test/resources/robolectric.properties.
 */
import android.graphics.Picture;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewCaptureStub extends ShadowWebView {

	@Implementation
	protected Picture capturePicture() {
		DisplayMetrics screen = realView.getResources().getDisplayMetrics();
		Picture picture = new Picture();
		// Always records at the screen's size, while the real WebView captures the whole page at
		// its content size.
		realView.draw(picture.beginRecording(screen.widthPixels, screen.heightPixels));
		picture.endRecording();
		return picture;
	}
}
