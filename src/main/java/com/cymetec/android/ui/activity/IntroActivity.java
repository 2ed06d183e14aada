/*
 * Shows four onboarding slides, for service, fuel, expense and schedule, each with its own image
 * and background colour, plus skip and done buttons and light vibration. Skipping or finishing
 * stores that the intro should no longer be shown, opens sign-in and closes the intro, so the user
 * cannot return to it with Back.
 */
package com.cymetec.android.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.cymetec.android.R;

public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.text_service),
                getString(R.string.text_intro_service),
                R.drawable.intro_service,
                ContextCompat.getColor(this, R.color.colorBlue)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.text_fuel),
                getString(R.string.text_intro_fuel),
                R.drawable.intro_fuel,
                ContextCompat.getColor(this, R.color.colorRed)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.text_expense),
                getString(R.string.text_intro_expense),
                R.drawable.intro_expense,
                ContextCompat.getColor(this, R.color.colorOrange)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.text_schedule),
                getString(R.string.text_intro_schedule),
                R.drawable.intro_schedule,
                ContextCompat.getColor(this, R.color.colorGreen)));
        showSkipButton(true);
        setProgressButtonEnabled(true);
        setVibrate(true);
        // Passes 30 to the library's vibration intensity setting.
        setVibrateIntensity(30);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        disableIntro();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        disableIntro();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    /**
     * Writes showintro = false to the "bspref" preferences with apply(), which saves
     * asynchronously. It then opens SignInActivity with a fade and finishes, so skip and done end
     * in the same place.
     */
    private void disableIntro(){
        SharedPreferences prefs = getSharedPreferences("bspref", 0);
        prefs.edit().putBoolean("showintro", false).apply();
        Intent mainActivity = new Intent(getApplicationContext(), SignInActivity.class);
        startActivity(mainActivity);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
