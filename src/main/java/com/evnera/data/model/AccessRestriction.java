package com.evnera.data.model;

import com.evnera.ads.UserSession;
import com.evnera.model.profile.Gender;

import java.io.Serializable;

public class AccessRestriction implements Serializable {
    public Integer gender;
    public Area area;
    public Prefecture prefecture;

    /**
     * Starts with no area and no prefecture. When a session token and user exist, gender is the
     * opposite of the current user's; otherwise it stays null.
     */
    public AccessRestriction() {
        this.gender = null;
        this.area = null;
        this.prefecture = null;

        if ((new UserSession()).hasToken() && UserSession.getCurrentUser() != null) {
            this.gender = Gender.opposite(Gender.fromValue(
                    UserSession.getCurrentUser().genderType)).getValue();
        }
    }

    /**
     * True only while the restriction still equals the constructor's defaults: no prefecture, no
     * area, and a gender that matches the session state (null without a token or user).
     */
    public boolean isValid() {
        if (this.prefecture != null) {
            return false;
        }

        if (this.area != null) {
            return false;
        }

        if ((new UserSession()).hasToken() && UserSession.getCurrentUser() != null) {
            Gender userGender;

            userGender = Gender.fromValue(UserSession.getCurrentUser().genderType);
            if (this.gender == null ||
                    !this.gender.equals(Gender.opposite(userGender).getValue())) {
                return false;
            }
        } else {
            if (this.gender != null) {
                return false;
            }
        }

        return true;
    }
}
