// Stand-in for the ad network's banner view. The ad network is not rebuilt here: this plain
// placeholder takes the banner's place in its container and shows no ads.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BannerAd extends TextView {
    public BannerAd(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
