package ads.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends the close button's fade-in fully visible, also when it is cut short.
 */
final class SwitchCell extends AnimatorListenerAdapter {

    private final CloseButtonView view;

    SwitchCell(CloseButtonView view) {
        this.view = view;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        CloseButtonView.getCloseButton(view).setAlpha(1.0f);
    }
}
