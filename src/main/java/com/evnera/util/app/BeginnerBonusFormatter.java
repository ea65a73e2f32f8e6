/*
 * Each method fills one string resource with fields of a PurchaseOffer through the private text
 * helper. The argument order differs per string: price then stars for the banner, but stars then
 * price for description one. It has to match each resource's placeholders.
 */
package com.evnera.util.app;

import com.evnera.R;
import com.evnera.data.model.PurchaseOffer;

import java.util.Locale;

/**
 * Texts of the beginner bonus banner and dialog, filled from the offer.
 */
public class BeginnerBonusFormatter {

    public static String formatPriceAndStars(PurchaseOffer offer) {
        return text(R.string.beginner_bonus_price_and_stars, offer.price, offer.starNum);
    }

    public static String formatTimeLimit(PurchaseOffer offer) {
        return text(R.string.beginner_bonus_time_limit, offer.timeLimitHours);
    }

    /**
     * The remaining seconds as hours:minutes:seconds, e.g. 3725 gives "1:02:05".
     */
    public static String formatExpiryTime(long seconds) {
        // Locale.JAPAN keeps ASCII digits. Hours are not wrapped, so 90000 seconds gives
        // "25:00:00".
        return String.format(Locale.JAPAN, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatDialogBody(PurchaseOffer offer) {
        return text(R.string.beginner_bonus_dialog_body, offer.price, offer.starNum);
    }

    public static String formatDescriptionOne(PurchaseOffer offer) {
        return text(R.string.beginner_bonus_description_one, offer.starNum, offer.price);
    }

    public static String formatDescriptionTwo(PurchaseOffer offer) {
        return text(R.string.beginner_bonus_description_two, offer.timeLimitHours);
    }

    public static String formatDescriptionFour(PurchaseOffer offer) {
        return text(R.string.beginner_bonus_description_four, offer.starNum);
    }

    public static String formatPositiveButton(PurchaseOffer offer) {
        return text(R.string.beginner_bonus_positive_button, offer.price);
    }

    private static String text(int id, Object... args) {
        // Needs appContext, which CustomApplication.onCreate sets, before any method here runs.
        return CustomApplication.appContext.getString(id, args);
    }
}
