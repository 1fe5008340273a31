/*
 * Custom ConstraintLayout that shows an introduction screen with create-account, link-account and
 * skip actions. The two account buttons call the host's VodacomIntroductionTutorialInterface and
 * then fade the view out, while skip only fades it out. animateHide fades the alpha to zero and
 * sets the view GONE when the fade ends. show restores full alpha and visibility and logs a screen
 * hit, so the two can alternate.
 */
package com.dralevia.faxi.vodacom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonTertiary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoMotionBezierInterpolator;

public class VodacomIntroductionTutorial extends ConstraintLayout {
    /**
     * Null until the host calls the setter; while it is null, the account buttons neither call
     * back nor hide the view.
     */
    private VodacomIntroductionTutorialInterface vodacomIntroductionTutorialInterface;

    public VodacomIntroductionTutorial(Context context) {
        super(context);
        // All three constructors run the same init, so the view works the same whether it is built
        // in code or inflated from XML.
        init(context);
    }

    public VodacomIntroductionTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VodacomIntroductionTutorial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.vodacom_introduction_tutorial, this);

        KintoButtonPrimary createAccountButton = findViewById(R.id.vit_create_account);
        createAccountButton.setOnClickListener(new TrackedViewOnClickListener(view -> {
            // The host is notified before the fade starts, so it can react while the tutorial is
            // still on screen.
            if (vodacomIntroductionTutorialInterface != null) {
                vodacomIntroductionTutorialInterface.onCreateAccountClicked();
                animateHide();
            }
        }));
        KintoButtonTertiary linkAccountButton = findViewById(R.id.vit_link_account);
        linkAccountButton.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if (vodacomIntroductionTutorialInterface != null) {
                vodacomIntroductionTutorialInterface.onLinkAccountClicked();
                animateHide();
            }
        }));
        TextView skipText = findViewById(R.id.vit_text_skip);
        // Skip hides the view without telling the host.
        skipText.setOnClickListener(new TrackedViewOnClickListener(view -> animateHide()));
    }

    public void setVodacomIntroductionTutorialInterface(VodacomIntroductionTutorialInterface vodacomIntroductionTutorialInterface) {
        this.vodacomIntroductionTutorialInterface = vodacomIntroductionTutorialInterface;
    }

    public void animateHide() {
        // The duration and curve come from the shared KintoMotionBezierInterpolator, so this fade
        // uses the same timing as other motion built on it.
        this.animate().alpha(0)
                .setDuration(KintoMotionBezierInterpolator.getInstance().getExpressiveInterpolatorDuration())
                .setInterpolator(KintoMotionBezierInterpolator.getInstance().getExpressiveInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // GONE at the end means the hidden view stops taking space and touches,
                        // not only showing at zero alpha.
                        setVisibility(GONE);
                    }
                });
    }

    public void show(NavigationActivity activity) {
        // animateHide leaves the view transparent, so it is made opaque again
        setAlpha(1f);
        setVisibility(VISIBLE);
        // The screen hit is logged against the activity passed in.
        FirebaseScreenHit.trackVodacomIntroductionTutorial(activity);
    }

    /**
     * Lets the host open the sign-up page or the linking form when the matching button is pressed.
     */
    public interface VodacomIntroductionTutorialInterface {
        void onCreateAccountClicked();
        void onLinkAccountClicked();
    }
}
