/*
 * Builds a bottom navigation bar from an inflated layout with four tabs, an offers container, an
 * active-journey label, badges and a separator, and forwards taps to one BottomNavInterface
 * listener. A tap on any of the first four tabs notifies the listener and then calls
 * navItemTapped, which resets every icon and label and highlights the chosen one while also
 * setting the separator and shadow background. activeTab keeps the last highlighted tab, and
 * hideActiveJourneyLabel reads it to pick a matching background. Badge counts come from UserHelper
 * only when a caller invokes checkBadges, and the height is kept only if a listener is set before
 * a size change.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.dralevia.faxi.R;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.net.ResponseParser;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

public class KintoBottomNav extends FrameLayout {

    private final Context mContext;
    private static final String TAG = "BottomNavView";

    /**
     * Tab indices accepted by navItemTapped and stored in activeTab; OFFERS_TAB is reached only by
     * an explicit call, since the offers tap never passes it.
     */
    public static final int FIRST_TAB = 0;
    public static final int SECOND_TAB = 1;
    public static final int THIRD_TAB = 2;
    public static final int FOURTH_TAB = 3;
    public static final int OFFERS_TAB = 4;

    private ImageButton firstTabIcon;
    private ImageButton secondTabIcon;
    private ImageButton thirdTabIcon;
    private ImageButton fourthTabIcon;
    private ImageButton offersTabIcon;

    private TextView firstTabLabel;
    private TextView secondTabLabel;
    private TextView thirdTabLabel;
    private TextView fourthTabLabel;
    private TextView offersTabLabel;

    private TextView activeJourneyLabel;
    private AppCompatTextView journeysBadge;
    private AppCompatTextView peopleBadge;
    private AppCompatTextView messagesBadge;
    private AppCompatTextView accountBadge;
    private KintoSeparator separator;
    private FrameLayout bottomNavViewParent;
    private ConstraintLayout offersHolder;

    /**
     * Last height seen by onSizeChanged; stays 0 until a size change happens while a listener is
     * attached.
     */
    private int bottomNavHeight = 0;

    /**
     * Index last passed to navItemTapped; hideActiveJourneyLabel uses it to keep the second tab's
     * shadowless background.
     */
    private int activeTab = FIRST_TAB;

    /**
     * Single receiver for taps and size changes; may be null, and each call site checks it before
     * use.
     */
    private BottomNavInterface bottomNavInterface;

    public KintoBottomNav(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public KintoBottomNav(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public KintoBottomNav(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    /**
     * Inflates the layout into this view so each findViewById below searches the inflated
     * children; all three constructors run it once.
     */
    private void init() {
        inflate(mContext, R.layout.kinto_bottom_nav, this);
        activeJourneyLabel = findViewById(R.id.nav_activeJourneyLabel);

        ConstraintLayout firstTabLayout = findViewById(R.id.nav_firstTab);
        ConstraintLayout secondTabLayout = findViewById(R.id.nav_secondTab);
        ConstraintLayout thirdTabLayout = findViewById(R.id.nav_thirdTab);
        ConstraintLayout fourthTabLayout = findViewById(R.id.nav_fourthTab);
        offersHolder = findViewById(R.id.nav_offerTab);
        bottomNavViewParent = findViewById(R.id.bottom_nav_parent);

        firstTabLabel = findViewById(R.id.nav_firstTab_label);
        secondTabLabel = findViewById(R.id.nav_secondTab_label);
        thirdTabLabel = findViewById(R.id.nav_thirdTab_label);
        fourthTabLabel = findViewById(R.id.nav_fourthTab_label);
        offersTabLabel = findViewById(R.id.nav_offerTab_label);

        journeysBadge = findViewById(R.id.nav_firstTab_badge);
        peopleBadge = findViewById(R.id.nav_secondTab_badge);
        messagesBadge = findViewById(R.id.nav_thirdTab_badge);
        accountBadge = findViewById(R.id.nav_fourthTab_badge);

        firstTabIcon = findViewById(R.id.nav_firstTab_icon);
        secondTabIcon = findViewById(R.id.nav_secondTab_icon);
        thirdTabIcon = findViewById(R.id.nav_thirdTab_icon);
        fourthTabIcon = findViewById(R.id.nav_fourthTab_icon);
        offersTabIcon = findViewById(R.id.nav_offerTab_icon);

        // Tab containers are optional in the layout and a missing one just gets no listener; the
        // listener is told first, then the bar updates its own highlight.
        if (firstTabLayout != null) {
            firstTabLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
                if (bottomNavInterface != null) bottomNavInterface.firstTabTapped();
                navItemTapped(FIRST_TAB);
            }));
        }
        if (secondTabLayout != null) {
            secondTabLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
                if (bottomNavInterface != null) bottomNavInterface.secondTabTapped();
                navItemTapped(SECOND_TAB);
            }));
        }
        if (thirdTabLayout != null) {
            thirdTabLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
                if (bottomNavInterface != null) bottomNavInterface.thirdTabTapped();
                navItemTapped(THIRD_TAB);
            }));
        }
        if (fourthTabLayout != null) {
            fourthTabLayout.setOnClickListener(new TrackedViewOnClickListener(v -> {
                if (bottomNavInterface != null) bottomNavInterface.fourthTabTapped();
                navItemTapped(FOURTH_TAB);
            }));
        }
        // The offers tap only notifies the listener; the highlight changes only if the caller then
        // passes OFFERS_TAB to navItemTapped.
        if (offersHolder != null) {
            offersHolder.setOnClickListener(new TrackedViewOnClickListener(v -> {
                if (bottomNavInterface != null) bottomNavInterface.offersTabTapped();
            }));
        }
        if (activeJourneyLabel != null) {
            activeJourneyLabel.setOnClickListener(new TrackedViewOnClickListener(v -> {
                if (bottomNavInterface != null) bottomNavInterface.activeJourneyClickedTapped();
            }));
        }

        separator = findViewById(R.id.nav_separator);

        // Offers visibility is set once here; a later consent change needs another
        // refreshOffersButton call.
        refreshOffersButton();
    }

    /**
     * Shows the offers container while UserHelper reports an active consent for the key below and
     * sets it GONE otherwise; does nothing if the layout lacks the container.
     */
    public void refreshOffersButton() {
        if (offersHolder != null) {
            if (UserHelper.hasActiveConsent("ins")) {
                offersHolder.setVisibility(VISIBLE);
            } else {
                offersHolder.setVisibility(GONE);
            }
        }
    }

    /**
     * First returns every icon to its outline drawable and every label to N6, then the matching
     * case swaps in the filled drawable and P2. Icons, labels and separator must exist in the
     * layout. A value outside 0 to 4 is still stored in activeTab but leaves every tab
     * unhighlighted and the separator and background untouched.
     */
    public void navItemTapped(int tab) {
        // clear previous active tab
        firstTabIcon.setImageResource(R.drawable.ic_people_o);
        secondTabIcon.setImageResource(R.drawable.ic_driving_o);
        thirdTabIcon.setImageResource(R.drawable.ic_messages_o);
        fourthTabIcon.setImageResource(R.drawable.ic_avatar_o);
        offersTabIcon.setImageResource(R.drawable.ic_offers_o);

        firstTabLabel.setTextColor(mContext.getResources().getColor(R.color.N6));
        secondTabLabel.setTextColor(mContext.getResources().getColor(R.color.N6));
        thirdTabLabel.setTextColor(mContext.getResources().getColor(R.color.N6));
        fourthTabLabel.setTextColor(mContext.getResources().getColor(R.color.N6));
        offersTabLabel.setTextColor(mContext.getResources().getColor(R.color.N6));

        // Stored before the switch, so hideActiveJourneyLabel sees the new tab even when no case
        // matches.
        activeTab = tab;

        // set new active tab
        switch (tab) {
            case FIRST_TAB:
                firstTabLabel.setTextColor(mContext.getResources().getColor(R.color.P2));
                firstTabIcon.setImageResource(R.drawable.ic_people_f);
                separator.setVisibility(INVISIBLE);
                setBottomNavShadowVisibility(VISIBLE);
                break;
            case SECOND_TAB:
                secondTabLabel.setTextColor(mContext.getResources().getColor(R.color.P2));
                secondTabIcon.setImageResource(R.drawable.ic_driving_f);
                separator.setVisibility(INVISIBLE);
                setBottomNavShadowVisibility(GONE);
                break;
            case THIRD_TAB:
                thirdTabLabel.setTextColor(mContext.getResources().getColor(R.color.P2));
                thirdTabIcon.setImageResource(R.drawable.ic_messages_f);
                separator.setVisibility(INVISIBLE);
                setBottomNavShadowVisibility(VISIBLE);
                break;
            case FOURTH_TAB:
                fourthTabLabel.setTextColor(mContext.getResources().getColor(R.color.P2));
                fourthTabIcon.setImageResource(R.drawable.ic_avatar_f);
                separator.setVisibility(INVISIBLE);
                setBottomNavShadowVisibility(VISIBLE);
                break;
            case OFFERS_TAB:
                offersTabLabel.setTextColor(mContext.getResources().getColor(R.color.P2));
                offersTabIcon.setImageResource(R.drawable.ic_offers_f);
                separator.setVisibility(INVISIBLE);
                setBottomNavShadowVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Recomputes the second, third and fourth tab badges from current UserHelper state; counts
     * change only when a caller invokes this.
     */
    public void checkBadges() {
        checkSecondTabBadge();
        checkThirdTabBadge();
        checkFourthTabBadge();
    }

    private void checkSecondTabBadge() {
        int receivedJourneys = 0;

        updateBadge(peopleBadge, receivedJourneys);
    }

    private void checkThirdTabBadge() {
        int numOfMessagesToDownload = UserHelper.getNumOfUnreadMessages();

        updateBadge(messagesBadge, numOfMessagesToDownload);
    }

    /**
     * With no user or a null or empty consent string the count stays 0 and the badge is hidden;
     * otherwise the parsed active consent keys go to Utils.checkMissingConsentBadges and its
     * result sets the badge.
     */
    private void checkFourthTabBadge() {
        int consentBadges = 0;
        User user = UserHelper.getUser();
        if(user != null && user.getPlatform_consents() != null && !user.getPlatform_consents().equals("")) {
            consentBadges += Utils.checkMissingConsentBadges(ResponseParser.getActiveConsentsKeys(user.getPlatform_consents()));
        }
        updateBadge(accountBadge, consentBadges);
    }

    /**
     * Hides the badge for zero or negative counts and caps the text at two digits: 5 shows "5",
     * 150 shows "99+", and 0 sets the text "0" but stays GONE.
     */
    private void updateBadge(AppCompatTextView badge, int numOfItems) {
        if (numOfItems > 0) {
            badge.setVisibility(VISIBLE);
        } else {
            badge.setVisibility(GONE);
        }

        if (numOfItems > 99)
            badge.setText("99+");
        else
            badge.setText(String.valueOf(numOfItems));
    }

    public void setBottomNavInterface(BottomNavInterface bottomNavInterface) {
        this.bottomNavInterface = bottomNavInterface;
    }

    /**
     * Replaces the parent's background with the flat N10 colour, dropping the shadow drawable
     * while the label is shown.
     */
    public void showActiveJourneyLabel() {
        bottomNavViewParent.setBackgroundResource(R.color.N10);
        activeJourneyLabel.setVisibility(VISIBLE);
    }

    /**
     * Restores the background navItemTapped would pick: the shadowless drawable for SECOND_TAB,
     * the shadowed one otherwise; the separator is left as it is.
     */
    public void hideActiveJourneyLabel() {
        if (activeTab == SECOND_TAB) {
            bottomNavViewParent.setBackgroundResource(R.drawable.bottom_nav_view_bg_no_shadow);
        } else {
            bottomNavViewParent.setBackgroundResource(R.drawable.bottom_nav_view_bg);
        }
        activeJourneyLabel.setVisibility(GONE);
    }

    /**
     * Returns the visibility last set by the show or hide method, or the layout's initial value
     * before either runs.
     */
    public int getActiveJourneyVisibility() {
        return activeJourneyLabel.getVisibility();
    }

    /**
     * The height is kept and forwarded only when a listener is attached; without one it is neither
     * stored nor reported.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bottomNavInterface != null) {
            bottomNavHeight = h;
            bottomNavInterface.onSizeChanged(h);
        }
    }

    public int getBottomNavHeight() {
        return bottomNavHeight;
    }

    /**
     * GONE hides the separator and uses the shadowless background; any other value, VISIBLE or
     * INVISIBLE, is applied to the separator with the shadowed background.
     */
    public void setBottomNavShadowVisibility(int visibility) {
        separator.setVisibility(visibility);
        if (visibility == GONE) {
            bottomNavViewParent.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bottom_nav_view_bg_no_shadow, null));
        } else {
            bottomNavViewParent.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bottom_nav_view_bg, null));
        }
    }

    /**
     * Callbacks for taps on the tabs, the offers container and the active-journey label, plus the
     * bar's height after each size change seen with a listener attached.
     */
    public interface BottomNavInterface {
        void firstTabTapped();

        void secondTabTapped();

        void thirdTabTapped();

        void fourthTabTapped();

        void offersTabTapped();

        void activeJourneyClickedTapped();

        void onSizeChanged(int height);
    }
}
