/*
 * Settings screen for affirmations with an on/off switch, a list of the currently selected
 * affirmations and a button that opens a multi-choice picker over all affirmations. The switch is
 * gated on pro status from BaseActivity and stored in shared preferences under
 * "CONST_AFFIRMATION_STATUS". Database reads go through a chain started with Observable.fromCallable, and each
 * chain's Observer callback hands its result to a UI method; every Disposable received in onSubscribe is added to
 * disposables, which onDestroy disposes. onResume reloads the selected list every time, and a save
 * in the picker updates the list at once and writes the chosen ids on a new thread.
 */
package affirmation.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.database.MoodDatabaseHelper;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AffirmationSettingsOverviewFragment extends Fragment {

    private TextView statusHeader;

    /**
     * Read from BaseActivity in onCreateView and set to true by showOnOffStatus; the switch
     * listener checks it before letting the switch turn on.
     */
    private boolean isPro = false;

    /**
     * Mirrors the stored "CONST_AFFIRMATION_STATUS" preference; updated whenever the switch is
     * allowed to change.
     */
    private boolean showAffirmations = false;

    private SwitchMaterial statusSwitch;

    private Button_MaterialIcons selectButton;

    private Button_MaterialIcons infoButton;

    private CircularProgressIndicator progressIndicator;

    private RecyclerView selectionList;

    /**
     * Backs the selection list; onCreate seeds it with one blank item so the adapter has a row
     * before the first load, and updateAffirmations replaces the whole reference rather than
     * editing it.
     */
    private List affirmations;

    private AffirmationListAdapter adapter;

    private CompositeDisposable disposables;

    /**
     * Triggered by the select button; a new MoodDatabaseHelper is built per call and captured by
     * the lambda, so fetchAllAffirmations runs inside the chain and its list reaches
     * showSelectionDialog through onNext.
     */
    private void loadAffirmationsForSelection() {
        MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(getContext());

        Observable.fromCallable(() -> fetchAllAffirmations(moodDatabaseHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Registered so onDestroy can dispose this subscription together with the
                        // others.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Object models) {
                        showSelectionDialog((List) models);
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                });
    }

    /**
     * Shown when a non-pro user tries to turn the switch on; the positive button asks
     * BaseActivity.showPurchaseDialog with 0, the negative button only closes the dialog.
     */
    private void showProUpsellDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(R.string.pro_only_affirmations)
                .setTitle(R.string.pro_only_title);

        dialogBuilder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((BaseActivity) getActivity()).showPurchaseDialog(0);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }

    /**
     * Shows the progress indicator first; updateAffirmations hides it again once the selected
     * affirmations arrive through onNext.
     */
    private void reloadAffirmations() {
        progressIndicator.setVisibility(View.VISIBLE);

        MoodDatabaseHelper mDatabaseHelper = new MoodDatabaseHelper(getContext());

        Observable.fromCallable(() -> fetchSelectedAffirmations(mDatabaseHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Object models) {
                        updateAffirmations((List) models);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("AffirmationSettings", "Failed to load affirmations", throwable);
                        progressIndicator.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Every database call in this file passes 0 as its last argument; these two helpers differ
     * only in reading all affirmations versus only the selected ones.
     */
    private static List fetchAllAffirmations(MoodDatabaseHelper databaseHelper)
    {
        return databaseHelper.getAffirmations(0);
    }

    private static List fetchSelectedAffirmations(MoodDatabaseHelper databaseHelper)
    {
        return databaseHelper.getSelectedAffirmations(0);
    }

    public AffirmationSettingsOverviewFragment()
    {
    }

    /**
     * The arguments bundle is empty; onCreate reads it but uses nothing from it.
     */
    public static AffirmationSettingsOverviewFragment newInstance()
    {
        AffirmationSettingsOverviewFragment fragment = new AffirmationSettingsOverviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds two arrays indexed like the incoming list, so the dialog's which index maps straight
     * back to an item. Example: three items where only the second is selected give texts holding their
     * three texts and checked {false, true, false}. Saving keeps only checked items, marks them
     * selected, shows them and persists their ids; an empty list instead shows a plain
     * no-affirmations message.
     */
    private void showSelectionDialog(List selectableAffirmations) {

        if (!selectableAffirmations.isEmpty()) {

            final String[] texts = new String[selectableAffirmations.size()];
            final boolean[] checked = new boolean[selectableAffirmations.size()];

            for (int i = 0; i < texts.length; i++) {
                texts[i] = ((AffirmationItem) selectableAffirmations.get(i)).getText();
                checked[i] = ((AffirmationItem) selectableAffirmations.get(i)).isSelected();
            }

            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext());
            dialogBuilder.setTitle(getString(R.string.select_affirmations));
            dialogBuilder.setMultiChoiceItems(texts, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Writes each toggle into the local array so the save button reads the final
                    // state; cancel just drops the arrays, leaving the stored selection untouched.
                    checked[which] = isChecked;
                }
            });

            dialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ArrayList selectedAffirmations = new ArrayList();

                    // Only checked entries are collected, so saveSelection receives just those
                    // items and unchecked ones fall out of the new list.
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            ((AffirmationItem) selectableAffirmations.get(i)).setSelected(true);
                            selectedAffirmations.add(selectableAffirmations.get(i));
                        }
                    }

                    // The list is updated before the background save starts, so the screen shows
                    // the new selection without waiting for the database write.
                    updateAffirmations(new ArrayList(selectedAffirmations));

                    saveSelection(selectedAffirmations);
                }
            });

            dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialogBuilder.create().show();

        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(R.string.no_affirmations);

            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * Takes the given list as the new backing list; when the adapter exists and the list is empty
     * it adds a blank item to that same list so one row still shows. The progress indicator is
     * hidden in every case, which ends the spinner reloadAffirmations started.
     */
    private void updateAffirmations(List selected) {
        affirmations = selected;

        if (adapter != null) {
            if (affirmations.isEmpty()) {
                AffirmationItem blankItem = new AffirmationItem();
                affirmations.add(blankItem);
            }

            adapter.setItems(affirmations);
        }

        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Maps each item to its id on a new thread and calls selectAffirmations with that id list and
     * 0. Example: items with ids 4 and 9 produce the list [4, 9].
     */
    private void saveSelection(List selectedAffirmations) {

        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());

        Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                ArrayList selection = new ArrayList();

                for (AffirmationItem item : (List<AffirmationItem>) selectedAffirmations) {
                    selection.add(item.getAffirmationId());
                }

                databaseHelper.selectAffirmations(selection, 0);
            }
        };

        Thread saveThread = new Thread(saveRunnable);
        saveThread.start();
    }

    /**
     * Marks the user as pro and resets the header to the plain status text without the pro
     * subscript; the switch itself is left unchanged, so the user can now turn it on.
     */
    public void showOnOffStatus() {
        isPro = true;

        String onOffStatusHeader = getString(R.string.on_off_status);

        statusHeader.setText(onOffStatusHeader);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        disposables = new CompositeDisposable();

        affirmations = new ArrayList();

        AffirmationItem item = new AffirmationItem();
        affirmations.add(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_affirmation_settings_overview, container, false);

        statusHeader = root.findViewById(R.id.tv_affirmation_settings_overview_status_header);

        String statusHeaderText = getString(R.string.on_off_status);
        String statusBoxHeader = statusHeaderText;

        // Pro status is read before the header and switch are set up, since both depend on it.
        this.isPro = ((BaseActivity) getActivity()).isProUser();

        if(!this.isPro)
        {
            // Non-pro users see the pro subscript appended to the header text.
            statusBoxHeader = statusHeaderText + getString(R.string.pro_subscript);
        }

        statusHeader.setText(statusBoxHeader);

        statusSwitch = root.findViewById(R.id.switch_affirmation_settings_overview_status);
        showAffirmations = ((BaseActivity) getActivity()).getPrefs().getBoolean("CONST_AFFIRMATION_STATUS", false);

        // The switch shows on only when both pro and the stored preference are true; a non-pro
        // user whose preference is still true sees it off.
        statusSwitch.setChecked(isPro && showAffirmations);
        statusSwitch.setText((isPro && showAffirmations) ? getString(R.string.affirmation_show) : getString(R.string.affirmation_dont_show));

        // handle status change; non-pro users get the upsell dialog instead
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch back off with setChecked(false) calls this listener again
                // with isChecked false, which runs the else branch and stores false in the
                // preference.
                if(isChecked && !isPro)
                {
                    statusSwitch.setChecked(false);
                    showProUpsellDialog();
                }
                else
                {
                    showAffirmations = isChecked;
                    statusSwitch.setText(showAffirmations ? getString(R.string.affirmation_show) : getString(R.string.affirmation_dont_show));

                    // apply writes the preference without blocking this click.
                    SharedPreferences.Editor prefsEditor = ((BaseActivity) getActivity()).getPrefs().edit();
                    prefsEditor.putBoolean("CONST_AFFIRMATION_STATUS", showAffirmations);
                    prefsEditor.apply();
                }
            }
        });

        selectButton = root.findViewById(R.id.btn_affirmation_settings_overview);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAffirmationsForSelection();
            }
        });

        infoButton = root.findViewById(R.id.btn_affirmation_settings_overview_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setMessage(R.string.affirmation_selection_description);

                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

        // set list of selected affirmations
        selectionList = root.findViewById(R.id.rv_affirmation_settings_overview_selection);
        // The adapter starts with the list seeded in onCreate; later loads pass their lists
        // through setItems.
        adapter = new AffirmationListAdapter(affirmations);
        selectionList.setAdapter(adapter);

        // Assigned here so reloadAffirmations and updateAffirmations, reached from onResume after
        // this method, can use it.
        progressIndicator = root.findViewById(R.id.pi_affirmation_settings_overview);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The isDisposed check keeps dispose from being called on a collection that is already
        // disposed.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloading on every resume brings in selection changes made while this fragment was in
        // the background.
        reloadAffirmations();
    }
}
