/*
 * Base class for activities shown as tabs inside a TopTabActivity parent. Back presses are passed
 * to the parent when there is one. On pause, the activity records whether the host has switched to
 * another tab. It does this by comparing the host's current tab tag with a tag chosen from the
 * concrete subclass type, and subclasses read the result through isTabChanged.
 */
package com.evnera.ui.activity;

import android.support.v7.app.AppCompatActivity;

import com.evnera.ui.activity.mail.MailListActivity;

public abstract class TabChildActivity extends AppCompatActivity {
    public TabChildActivity() {
    }

    public void setSaleVisible(boolean isVisible) {
    }

    protected abstract void loadContent();

    @Override
    public void onBackPressed() {
        if (this.getParent() != null) {
            this.getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    private boolean tabChanged = false;

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // getTopTab casts getParent, and the tab host lookup can fail. Any exception here is
            // swallowed, which leaves tabChanged at its previous value.
            tabChanged = !getTabTag().equals(getTopTab().getTabHost().getCurrentTabTag());
        } catch (Exception e) {
        }

    }

    protected boolean isTabChanged() {
        return tabChanged;
    }

    public TopTabActivity getTopTab() {
        return ((TopTabActivity) getParent());
    }

    public void reloadTab() {
        getTopTab().openRegister();
    }

    /**
     * A subclass not listed here gets the empty string, which is then compared with the host's
     * current tab tag in onPause.
     */
    protected String getTabTag() {
        String tag = "";

        if (this instanceof BoardActivity) {
            return "TAB_BOARD";
        } else if (this instanceof SearchActivity) {
            return "TAB_SEARCH";
        } else if (this instanceof MailListActivity) {
            return "TAB_MAIL";
        } else if (this instanceof CallPhoneAvailListActivity) {
            return "TAB_CALL";
        } else if (this instanceof OptionActivity) {
            return "TAB_OPTION";
        }

        return tag;
    }

    public void onTabShown() {
    }
}
