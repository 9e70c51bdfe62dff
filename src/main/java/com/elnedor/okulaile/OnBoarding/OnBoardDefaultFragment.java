/*
 * Builds one onboarding page from an ApplicationOnboardPage and a size rate, both stored in the
 * fragment's arguments so onCreateView can read them back. The page supplies drawable names,
 * margins, colors, fonts and texts, which are applied to the inflated layout. The size rate caps
 * the cover image's width and is passed to FontHelpers for text sizing. The sign button opens
 * Logon2Activity with fragmentIndex 1 and finishes the host activity, so back does not return to
 * onboarding.
 */
package com.elnedor.okulaile.OnBoarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnedor.okulaile.Helpers.FontHelpers;
import com.elnedor.okulaile.Helpers.SizeHelpers;
import com.elnedor.okulaile.Logon2Activity;
import com.elnedor.okulaile.R;

public class OnBoardDefaultFragment extends Fragment {
    /**
     * Both fields are filled from the arguments in onCreateView, not from the constructor.
     */
    ApplicationOnboardPage _onBoardPage;
    float _sizeRate;

    public OnBoardDefaultFragment(ApplicationOnboardPage page, float sizeRate) {
        // Kept in the arguments, which onCreateView reads, so the system can build the page again
        // after a restart.
        Bundle arguments = new Bundle();
        arguments.putSerializable("onBoardPage", page);
        arguments.putFloat("sizeRate", sizeRate);
        setArguments(arguments);
    }

    /**
     * Needed by the system to recreate the fragment; it sets no arguments itself, so onCreateView
     * depends on the arguments restored from the first instance.
     */
    public OnBoardDefaultFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboard_default_fragment, container, false);
        _onBoardPage = (ApplicationOnboardPage) getArguments().getSerializable("onBoardPage");
        _sizeRate = getArguments().getFloat("sizeRate");

        // Set background section color
        view.findViewById(R.id.onBoardDefaultSectionOneContainer).setBackgroundColor(Color.parseColor(_onBoardPage.backgroundColor));

        // Set logo
        ImageView sectionLogoImageView = view.findViewById(R.id.onBoardDefaultLogo);
        ImageView sectionHeaderImageView = view.findViewById(R.id.onBoardDefaultCover);

        // logoImage and coverImage are drawable names without extension; getIdentifier returns 0
        // when no drawable has that name.
        sectionLogoImageView.setImageResource(getResourceIdWithFileName(_onBoardPage.logoImage));

        ViewGroup.MarginLayoutParams logoMarginControl = (ViewGroup.MarginLayoutParams) sectionLogoImageView.getLayoutParams();

        // Only positive margins replace the layout's own values; 0 or less keeps what the layout
        // XML sets.
        if (_onBoardPage.logoImageMarginTop > 0)
            logoMarginControl.topMargin = SizeHelpers.IntToDp(getContext(), _onBoardPage.logoImageMarginTop);
        if (_onBoardPage.logoImageMarginBottom > 0)
            logoMarginControl.bottomMargin = SizeHelpers.IntToDp(getContext(), _onBoardPage.logoImageMarginBottom);


        sectionHeaderImageView.setImageResource(getResourceIdWithFileName(_onBoardPage.coverImage));

        // A positive coverImageMaxHeight caps the height; 0 leaves it uncapped.
        if (_onBoardPage.coverImageMaxHeight > 0)
            sectionHeaderImageView.setMaxHeight(SizeHelpers.IntToDp(getContext(), _onBoardPage.coverImageMaxHeight));

        // Max width is the intrinsic width divided by the rate; for example, 600 px at rate 1.5
        // gives 400. This needs the cover drawable already set above; without one no cap is set.
        if (_sizeRate > 0 && sectionHeaderImageView.getDrawable() != null)
            sectionHeaderImageView.setMaxWidth((int) (sectionHeaderImageView.getDrawable().getIntrinsicWidth() / _sizeRate));

        // Only fitCenter is recognized; any other value keeps the scale type from the layout.
        if (!TextUtils.isEmpty(_onBoardPage.coverImageScaleType)) {
            switch (_onBoardPage.coverImageScaleType) {
                case "fitCenter":
                    sectionHeaderImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
            }
        }

        TextView sectionOneTitle = view.findViewById(R.id.onBoardDefaultTitle);

        // An empty title removes the view from the layout instead of leaving blank space.
        if (TextUtils.isEmpty(_onBoardPage.title)) {
            sectionOneTitle.setVisibility(View.GONE);
        } else {
            sectionOneTitle.setVisibility(View.VISIBLE);
            FontHelpers.DecorateTextViewStyle(sectionOneTitle, FontHelpers.GetAthelasTypeface(getActivity()), _onBoardPage.titleFontStyle, _onBoardPage.titleFontSize, _sizeRate);
        }

        TextView sectionOneDescription = view.findViewById(R.id.onBoardDefaultDescription);
        // The description is always styled and shown, even when its text is empty.
        FontHelpers.DecorateTextViewStyle(sectionOneDescription, FontHelpers.GetAthelasTypeface(getActivity()), _onBoardPage.descriptionFontStyle, _onBoardPage.descriptionFontSize, _sizeRate);


        TextView sectionSignTitle = view.findViewById(R.id.onBoardDefaultPowerdBy);

        // Color.parseColor throws IllegalArgumentException for a null or malformed color string,
        // so every color field of the page must hold a value such as #RRGGBB.
        view.findViewById(R.id.onBoardDefaultSignContainer).setBackgroundColor(Color.parseColor(_onBoardPage.backgroundColor));

        sectionOneTitle.setText(_onBoardPage.title);
        sectionOneTitle.setTextColor(Color.parseColor(_onBoardPage.titleTextColor));

        sectionOneDescription.setText(_onBoardPage.description);
        sectionOneDescription.setTextColor(Color.parseColor(_onBoardPage.descriptionTextColor));

        // This only shows the label; when showPowerdBy is false, the visibility from the layout is
        // kept.
        if (_onBoardPage.showPowerdBy) {
            sectionSignTitle.setVisibility(View.VISIBLE);
        }

        Button sectionSignButton = (Button) view.findViewById(R.id.onBoardDefaultSignBtn);
        sectionSignButton.setTextColor(Color.parseColor(_onBoardPage.bottomBarTextColor));
        sectionSignButton.setBackgroundColor(Color.parseColor(_onBoardPage.bottomBarBackgroundColor));

        sectionSignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after starting the login screen removes onboarding from the back
                // stack.
                Activity thisActivity = getActivity();
                Intent intent = new Intent(thisActivity, Logon2Activity.class);
                intent.putExtra("fragmentIndex", 1);
                thisActivity.startActivity(intent);
                thisActivity.finish();
            }
        });

        return view;
    }

    /**
     * Looks names up in this app's drawable resources only.
     */
    private int getResourceIdWithFileName(String filename) {
        return getResources().getIdentifier(filename, "drawable", getActivity().getPackageName());
    }
}
