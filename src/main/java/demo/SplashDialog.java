package demo;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ixlaro.centimetre.cutgrass.R;

/**
 * Full-screen loading screen over the game while it starts; JSBridge drives it.
 */
public class SplashDialog extends Dialog {

    private final View root;
    private final TextView tipsView;
    private final TextView percentView;

    public SplashDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.splash_dialog);
        setCancelable(false);
        root = findViewById(R.id.splash_root);
        tipsView = findViewById(R.id.splash_tips);
        percentView = findViewById(R.id.splash_percent);
    }

    public void showSplash() {
        show();
    }

    public void dismissSplash() {
        dismiss();
    }

    public void setFontColor(int color) {
        tipsView.setTextColor(color);
        percentView.setTextColor(color);
    }

    /** Shows the first tip; an empty list keeps the current text. */
    public void setTips(String[] tips) {
        if (tips.length > 0) {
            tipsView.setText(tips[0]);
        }
    }

    public void setBackgroundColor(int color) {
        root.setBackgroundColor(color);
    }

    public void setPercent(int percent) {
        percentView.setText(percent + "%");
    }

    /** Shows or hides the tip and percent text. */
    public void showTextInfo(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.INVISIBLE;
        tipsView.setVisibility(visibility);
        percentView.setVisibility(visibility);
    }
}
