// Stand-in for BlurKit's BlurLayout (io.alterac.blurkit:blurkit, not served here): a plain
// FrameLayout that can be started and paused; it keeps only that state and renders no blur (its
// children show as they are). No blk_* XML attributes are declared.
package io.alterac.blurkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurLayout extends FrameLayout {
    private boolean running;

    public BlurLayout(Context context) {
        super(context);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startBlur() {
        running = true;
    }

    public void pauseBlur() {
        running = false;
    }
}
