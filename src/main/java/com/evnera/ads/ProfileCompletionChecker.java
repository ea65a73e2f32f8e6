/*
 * Handles a one-time reward for completing the profile. isProfileComplete checks fields of the
 * cached user. needsProfileCompletion reads a stored flag that claimCompleteProfileBonus sets once
 * the server confirms the claim; that claim also updates the cached star total and shows a
 * confirmation dialog. The context given to the constructor goes into a static field used for
 * every preference read and write.
 */
package com.evnera.ads;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evnera.R;
import com.evnera.a.loader.CompleteProfileBonusLoader;
import com.evnera.a.loader.CompleteProfileBonusLoader.CompleteProfileBonusResult;
import com.evnera.data.model.User;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.util.app.ProgressDialogs;

public class ProfileCompletionChecker {

    /**
     * Static, so every instance uses the context passed to the most recently constructed one.
     */
    private static Context appContext;
    private UserSession userSession;

    public ProfileCompletionChecker(Context context) {
        appContext = context;
        this.userSession = new UserSession();
    }

    private void showProfileCompleteDialog(Activity activity) {
        String title = activity.getString(R.string.my_page_complete_profile_title);
        String message = activity.getString(R.string.my_page_complete_profile_message);
        new ErrorDialogBuilder(activity, title, message, null).show();
    }

    private void markProfileCompleted() {
        SharedPreferences sp = appContext.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("is_completed_profile", true);
        editor.commit();
    }

    /**
     * Loader 26 is destroyed on result, so a later call sends a new request. The progress dialog
     * opens in onCreateLoader, which runs only when no loader with that id exists yet.
     */
    public void claimCompleteProfileBonus(final LoaderManager loaderManager, final Activity activity) {
        loaderManager.initLoader(26, null,
                new LoaderManager.LoaderCallbacks<CompleteProfileBonusResult>() {
                    @Override
                    public Loader<CompleteProfileBonusResult> onCreateLoader(int i, Bundle bundle) {
                        ProgressDialogs.showMessageDialog(activity, "");
                        CompleteProfileBonusLoader loader = new CompleteProfileBonusLoader(activity);
                        loader.forceLoad();
                        return loader;
                    }

                    public void handleResult(Loader<CompleteProfileBonusResult> loader,
                                             CompleteProfileBonusResult result){
                        loaderManager.destroyLoader(26);
                        ProgressDialogs.dismissMessageDialog();
                        // On success the completed flag is stored first, so needsProfileCompletion
                        // turns false; on failure the flag stays unset and the claim can be tried
                        // again.
                        if (result.success) {
                            markProfileCompleted();
                            User user = UserSession.getCurrentUser();
                            user.starNum = result.updatedStarNum;
                            UserSession.setCurrentUser(user);
                            showProfileCompleteDialog(activity);

                        } else {
                            ErrorDialogBuilder.createNetworkErrorDialog(activity, null).show();
                        }
                    }

                    @Override
                    public void onLoadFinished(Loader<CompleteProfileBonusResult> loader,
                                               CompleteProfileBonusResult result) {
                        handleResult(loader,result);
                    }

                    @Override
                    public void onLoaderReset(Loader<CompleteProfileBonusResult> loader) {

                    }

                });
    }

    public boolean needsProfileCompletion() {
        SharedPreferences sp = appContext.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
        return !sp.getBoolean("is_completed_profile", false);
    }

    public boolean isProfileComplete() {
        User user = userSession.getCurrentUser();
        // With no cached user the profile is treated as complete.
        if( user  == null ) return true;

        if( user.getStyleType() == null) return false;
        if( user.getBloodType() == null) return false;
        if( user.getSmokingType() == null) return false;
        if( user.getDrinkingType() == null) return false;

        if( user.pr == null ) return false;
        // pr must be at least 30 characters long; 29 characters fail.
        if( user.pr.length() < 30) return false;

        // image only has to be non-null; its content is not checked.
        if( user.image == null ) return false;


        return true;
    }
}
