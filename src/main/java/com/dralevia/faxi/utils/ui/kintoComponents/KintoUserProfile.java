/*
 * A profile header that inflates a layout with a picture, a name, a role and a deviation line. It
 * has setters for the texts and getters for the image and role views, so callers can load the
 * picture or restyle the role directly. The constructors accept XML attributes but do not read
 * them.
 */
package com.dralevia.faxi.utils.ui.kintoComponents;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dralevia.faxi.R;

public class KintoUserProfile extends ConstraintLayout{

    private ImageView userImage;
    private TextView userName, userRole, userDeviation;

    public KintoUserProfile(Context context) {
        super(context);
        init();
    }

    public KintoUserProfile(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KintoUserProfile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        inflate(getContext(), R.layout.kinto_user_profile_layout, this);

        userImage = findViewById(R.id.user_profilePicture);
        userName = findViewById(R.id.user_profileInfoScreenName);
        userRole = findViewById(R.id.user_profile_role);
        userDeviation = findViewById(R.id.user_time_off_my_route_deviation);
    }

    /**
     * Returns the view itself; there is no image setter, so loading the picture is left to the
     * caller.
     */
    public ImageView getUserImage() {
        return userImage;
    }

    public TextView getUserRole() {
        return userRole;
    }

    public void setUserName(String name) {
        userName.setText(name);
    }

    public void setUserRole(String role) {
        userRole.setText(role);
    }

    /**
     * Takes a Spanned so that styled text built by the caller keeps its formatting.
     */
    public void setUserDeviation(Spanned deviation) {
        userDeviation.setText(deviation);
    }

}
