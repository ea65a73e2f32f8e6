/*
 * A dialog with two spinners for choosing a prefecture and one of its areas, which reports the
 * pair to a SelectionListener. The constructor settles the starting choice from explicit
 * preselections, then the signed-in user's values, then defaults taken from PrefectureStore. It
 * then fills the prefecture spinner and the area spinner for that prefecture. The spinner
 * listeners keep selectedPrefecture and selectedArea current, and a change of prefecture clears
 * the area and rebuilds the area list. With allowAll, the area list gets a leading "all" entry
 * that has no id, the cancel button is relabelled, and a confirmed choice whose area lacks an id
 * is reported with a null area.
 */
package com.evnera.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.Area;
import com.evnera.data.model.Prefecture;
import com.evnera.data.model.User;
import com.evnera.ads.UserSession;
import com.evnera.util.app.ItemFinder;
import com.evnera.util.app.PrefectureStore;

import java.util.ArrayList;

public class PrefectureAreaDialog extends Dialog {

    public interface SelectionListener {
        public void onConfirmed(Prefecture prefecture, Area area);

        public void onCancelled();
    }

    /**
     * Current choice. After setup it is swapped for the matching instance from PrefectureStore, so
     * its areas list is the store's.
     */
    private Prefecture selectedPrefecture;
    private Area selectedArea;
    /**
     * When true, the area list starts with an id-less "all" entry, and no default area is picked
     * in the constructor.
     */
    private boolean allowAll = false;
    private LinearLayout prefecturesLayout;
    private LinearLayout areasLayout;
    private Spinner prefecturesSpinner;
    private Spinner areasSpinner;
    private Button updateButton;
    private Button cancelButton;
    SelectionListener listener;
    UserSession userSession;

    /**
     * ダイアログ
     *
     * @param title            ダイアログ タイトル
     * @param activity         親Activity
     * @param allowAll         地域未選択を許可するか
     * @param preselectedPref  事前選択済み地域
     * @param preselectedArea  事前選択済み地区
     * @param selectionListener 選択完了コールバックリスナ
     */
    public PrefectureAreaDialog(String title, Activity activity,
            boolean allowAll, Prefecture preselectedPref, Area preselectedArea,
            SelectionListener selectionListener) {
        // Preselections may be null; see the fallback below.
        super(activity);
        this.allowAll = allowAll;
        this.selectedPrefecture = preselectedPref;
        this.selectedArea = preselectedArea;
        this.listener = selectionListener;
        this.userSession = new UserSession();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_prefecture_area);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        prefecturesLayout = findViewById(R.id.prefecturesLayout);
        areasLayout = findViewById(R.id.areasLayout);

        prefecturesSpinner = findViewById(R.id.prefecturesSpinner);
        areasSpinner = findViewById(R.id.areasSpinner);

        updateButton = findViewById(R.id.updateBtn);
        cancelButton = findViewById(R.id.cancelBtn);

        // The fallback runs only when both preselections are null. If just one is given, the other
        // stays as passed. With allowAll the area stays null, so the area spinner opens on the
        // "all" entry.
        if (preselectedPref == null && preselectedArea == null) {
            // Uses the signed-in user's prefecture and area only when a token and a current user
            // both exist. Otherwise it uses the store's defaults.
            if (userSession.hasToken() && UserSession.getCurrentUser() != null) {
                User user = UserSession.getCurrentUser();
                selectedPrefecture = user.prefecture;
                if (!allowAll) {
                    selectedArea = user.area;
                }
            } else {
                ArrayList<Prefecture> prefectures = PrefectureStore.getPrefectures();
                selectedPrefecture = ItemFinder.findDefaultPrefecture(prefectures);
                if (!allowAll) {
                    selectedArea = ItemFinder.findDefaultArea(prefectures);
                }
            }
        }
        // The relabelled button still runs onCancelClicked, which calls onCancelled.
        if(allowAll){
            cancelButton.setText(getContext().getString(R.string.common_all_states));
        }
        TextView dialogTitleTv = findViewById(R.id.dialogTitleTv);
        dialogTitleTv.setText(title);
        bindButtons();
        // Must come after the selection is settled, because setup matches that selection against
        // the store lists. setupAreaSpinner walks selectedPrefecture.areas, so both must be
        // non-null here.
        setupSpinners();
    }

    private void bindButtons() {
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefectureAreaDialog.this.onUpdateClicked(v);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefectureAreaDialog.this.onCancelClicked(v);
            }
        });
    }

    private void onCancelClicked(View view) {
        if (listener != null) {
            listener.onCancelled();
        }
        dismiss();
    }

    private void setupSpinners() {
        setupPrefectureSpinner();
        setupAreaSpinner();
    }

    /**
     * ダイアログを閉じて現在の選択情報を反映
     */
    private void onUpdateClicked(View view) {
        // Closes the dialog before notifying. An area without an id, such as the "all" entry or no
        // area at all, is reported as null.
        dismiss();
        if (listener != null) {
            if (selectedArea != null && selectedArea.id != null) {
                listener.onConfirmed(selectedPrefecture, selectedArea);
            } else {
                listener.onConfirmed(selectedPrefecture, null);
            }
        }
    }

    private class PrefectureSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            Spinner spinner = (Spinner) parent;
            Prefecture prefecture = (Prefecture) spinner.getSelectedItem();

            // When the spinner reports the prefecture that is already selected, as in the callback
            // that follows setup, the current area is kept instead of cleared.
            if (prefecture.id == selectedPrefecture.id) {
                return;
            }

            selectedPrefecture = prefecture;

            // No area of the previous prefecture carries over, also to one without areas.
            selectedArea = null;
            // A prefecture with a null areas list gets an empty area spinner, so selectedArea
            // stays null and confirming reports no area.
            if (selectedPrefecture.areas != null) {
                // 地区スピナー
                setupAreaSpinner();
            } else {
                areasSpinner.setAdapter(null);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }


    private void setupPrefectureSpinner() {
        prefecturesSpinner.setOnItemSelectedListener(new PrefectureSpinnerListener());

        ArrayAdapter<Prefecture> adapter =
                new ArrayAdapter<Prefecture>(getContext(),
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayList<Prefecture> prefectures = PrefectureStore.getPrefectures();
        for (Prefecture region : prefectures) {
            adapter.add(region);
        }
        prefecturesSpinner.setAdapter(adapter);

        // Example: if the store holds three prefectures and the second one's id matches, the
        // spinner moves to index 1 and selectedPrefecture becomes the store's object. If no id
        // matches, the spinner stays at index 0 while selectedPrefecture keeps the object that was
        // passed in.
        if (selectedPrefecture != null) {
            for (int i = 0; i < prefectures.size(); i++) {
                if (selectedPrefecture.id.equals(prefectures.get(i).id)) {
                    selectedPrefecture = prefectures.get(i);
                    prefecturesSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    private void setupAreaSpinner() {
        areasSpinner.setOnItemSelectedListener(new AreaSpinnerListener());

        ArrayAdapter<Area> adapter =
                new ArrayAdapter<Area>(this.getContext(),
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The "all" entry takes index 0 and has no id, which is why matched positions below are
        // shifted by one.
        if (allowAll) {
            Area area = new Area();
            area.name = getContext().getString(R.string.dialog_pa_area_all);
            adapter.add(area);
        }
        for (Area subRegion : selectedPrefecture.areas) {
            adapter.add(subRegion);
        }
        areasSpinner.setAdapter(adapter);

        // With no area, the spinner shows index 0, which is the "all" entry or the first real
        // area. The area listener then records that item.
        if (selectedArea == null || selectedArea.id == null) {
            areasSpinner.setSelection(0);
        } else {
            // 選択したarea
            for (int i = 0; i < selectedPrefecture.areas.size(); i++) {
                if (selectedArea.id.equals(selectedPrefecture.areas.get(i).id)) {
                    selectedArea = selectedPrefecture.areas.get(i);
                    int spinnerIdx = i;
                    // Example: with allowAll, an area at index 2 of the prefecture's list sits at
                    // spinner position 3.
                    if (allowAll) {
                        spinnerIdx = spinnerIdx + 1;
                    }
                    areasSpinner.setSelection(spinnerIdx);
                    break;
                }
            }
        }
    }

    private class AreaSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // Records the shown item when no area is held or its id differs from the held one.
            // Picking "all" stores the id-less entry, which onUpdateClicked turns into null.
            Area area = (Area) areasSpinner.getSelectedItem();
            if (selectedArea == null || area.id != selectedArea.id) {
                selectedArea = area;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
