/*
 * Shows each alert as a card that is either read-only or an edit form, chosen by the alert's
 * manual flag. Binding fills the texts and spinners from the holder's alert, and spinner choices
 * write only into holder.editedAlert, a copy. Save compares that copy with the alert, writes
 * through MoodDatabaseHelper and swaps in a rebuilt Alert. Scale choices live in four lists kept
 * index-aligned: keys, colors, labels and enabled flags. Context is captured in onCreateViewHolder
 * and cleared on detach. Archive, delete and activation writes run on new threads, while insert
 * and replace run on the clicking thread.
 */
package info.cyvatix.cyvatix.alerts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import app.database.MoodDatabaseHelper;
import app.range.ScaleSelection;
import app.util.TypefaceLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import itemtouch.ItemTouchAdapter;
import itemtouch.ItemTouchViewHolder;

/**
 * Implements ItemTouchAdapter so drag-to-reorder can call onItemMove; the cards themselves are
 * AlertViewHolder instances.
 */
public class AlertListAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    /**
     * Display order of the cards, read and changed by position. It is package-visible because
     * ConfirmDeleteListener removes entries from it directly.
     */
    ArrayList alerts;
    private ArrayList scales;
    private ArrayList scaleColors;
    /**
     * Scale keys; index i here matches index i in scaleColors, scaleLabels and enabledFlags, and the
     * spinner position is used as that shared index.
     */
    private ArrayList scaleKeys;
    private ArrayList scaleLabels;
    /**
     * Copied in the constructor, so later changes to the caller's list are not seen here.
     */
    private ArrayList lockedKeys;
    /**
     * Appended to the label of every scale the user cannot pick, so locked choices stay visible in
     * the spinner.
     */
    private final String lockedSuffix;
    /**
     * True where the scale at the same index may be chosen; false makes the scale spinner and the
     * see button show the upgrade dialog.
     */
    private ArrayList enabledFlags;
    private AlertActionListener listener;
    private SimpleDateFormat dateFormat;
    /**
     * Null until onCreateViewHolder runs and again after detach. It is package-visible for
     * DeleteClickListener.
     */
    Context context;
    private Typeface iconTypeface;
    private final String currentAlertsKey = "LA_alerts_current";

    /**
     * Callbacks to the hosting screen; every call goes through the listener field, which detach
     * sets to null.
     */
    public interface AlertActionListener {
        void onAlertChanged(Alert alert, boolean isCurrent);
        void onAlertsModified();
        void onDragStart(AlertViewHolder alertViewHolder);
        void onShowHistory(Alert alert);
        void onActivationInfo(int threshold);
    }

    /**
     * Builds the four parallel scale lists from the given scales. Example: scales A and B,
     * lockedKeys holding B's key, unlockedUser false gives labels [A, B+suffix] and flags [true,
     * false]. With unlockedUser true both flags are true and no suffix is added.
     */
    public AlertListAdapter(AlertActionListener listener, ArrayList alerts, ArrayList scales,
                            List lockedKeys, boolean unlockedUser, String lockedSuffix) {
        this.alerts = alerts;
        this.listener = listener;
        this.scales = scales;
        this.lockedKeys = new ArrayList<>(lockedKeys);
        this.lockedSuffix = lockedSuffix;
        this.enabledFlags = new ArrayList<>();
        this.scaleLabels = new ArrayList<>();
        this.scaleKeys = new ArrayList<>();
        this.scaleColors = new ArrayList<>();

        for (int i = 0; i < scales.size(); i++) {
            scaleKeys.add(((ScaleSelection) scales.get(i)).getKey());
            scaleColors.add(((ScaleSelection) scales.get(i)).getColor());
            if (unlockedUser || !this.lockedKeys.contains(((ScaleSelection) scales.get(i)).getKey())) {
                scaleLabels.add(((ScaleSelection) scales.get(i)).getLabel());
                enabledFlags.add(true);
            }
            else {
                scaleLabels.add(((ScaleSelection) scales.get(i)).getLabel() + lockedSuffix);
                enabledFlags.add(false);
            }
        }

    }

    /**
     * Runs the database replace on the calling thread and returns the alert's new threshold, or
     * null after showing a long toast. Callers stop on null and leave the card in edit mode.
     */
    private Integer updateAlert(Alert alert, boolean activate) {
        Integer num = new MoodDatabaseHelper(context).replaceAlert(alert, activate);
        if (num == null) {
            Toast.makeText(
                context,
                context.getString(R.string.problem_saving_alert),
                Toast.LENGTH_LONG
                ).show();
        }
        return num;
    }

    /**
     * Writes the manual flag to both the holder's alert and the list entry at its position, then
     * rebinds that row. The rebind is what calls setEditMode to switch between the form and the
     * read-only view.
     */
    private void setAlertManual(boolean isManual, AlertViewHolder alertViewHolder) {
        alertViewHolder.alert.setManual(isManual);
        ((Alert) alerts.get(alertViewHolder.getAdapterPosition())).setManual(isManual);
        notifyItemChanged(alertViewHolder.getAdapterPosition());
    }

    /**
     * The helper is built on the calling thread, where context is still set. Only the primitive
     * arguments cross into the worker thread, and its completion is not waited for.
     */
    private void archiveAlert(final int threshold, final boolean activate) {
        final MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(context);
        new Thread(
            new Runnable() {
                public void run() {
                    moodDatabaseHelper.archiveAlert(threshold, activate, 0);
                }
            }
        ).start();
    }

    /**
     * Package-visible so ConfirmDeleteListener can call it; the row is removed from the list by
     * the caller, not here.
     */
    final void deleteAlert(final int threshold) {
        final MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(context);
        new Thread(
            new Runnable() {
                public void run() {
                    moodDatabaseHelper.deleteAlert(threshold, 0);
                }
            }
        ).start();
    }

    /**
     * Manual means edit mode: the spinner group and save/cancel buttons show, and the scale,
     * activation, last-trigger and show-button groups hide. Otherwise the reverse applies.
     */
    private void setEditMode(boolean isManual, AlertViewHolder alertViewHolder) {
        if (isManual) {
            alertViewHolder.buttonsShowGroup.setVisibility(View.GONE);
            alertViewHolder.scaleGroup.setVisibility(View.GONE);
            alertViewHolder.activationGroup.setVisibility(View.GONE);
            alertViewHolder.lastGroup.setVisibility(View.GONE);
            alertViewHolder.spinnerGroup.setVisibility(View.VISIBLE);
            alertViewHolder.buttonsEditGroup.setVisibility(View.VISIBLE);
        } else {
            alertViewHolder.buttonsShowGroup.setVisibility(View.VISIBLE);
            alertViewHolder.scaleGroup.setVisibility(View.VISIBLE);
            alertViewHolder.activationGroup.setVisibility(View.VISIBLE);
            alertViewHolder.lastGroup.setVisibility(View.VISIBLE);
            alertViewHolder.spinnerGroup.setVisibility(View.GONE);
            alertViewHolder.buttonsEditGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the holder's alert with a fresh Alert built from the edited copy, the threshold
     * returned by the database and manual cleared. If the switch is already on, the new alert is
     * marked active now and the activation is saved. Otherwise turning the switch on makes its
     * change listener do the same on the new alert, because holder.alert was replaced first. The
     * list slot is then pointed at the new object.
     */
    private void activateAlert(AlertViewHolder alertViewHolder, Integer threshold) {
        alertViewHolder.alert = new Alert(alertViewHolder.editedAlert);
        alertViewHolder.alert.setThreshold(threshold);
        alertViewHolder.alert.setManual(false);
        if (alertViewHolder.activeSwitch.isChecked()) {
            // Times are stored in whole seconds since the epoch, so milliseconds are divided by
            // 1000.
            long currentTimeInSeconds = System.currentTimeMillis() / 1000L;
            alertViewHolder.alert.setActive(true);
            alertViewHolder.alert.setEndTime(currentTimeInSeconds);
            saveActivation(alertViewHolder.alert.getThreshold(), true, currentTimeInSeconds);
        }
        else {
            alertViewHolder.activeSwitch.setChecked(true);
        }
        alerts.set(alertViewHolder.getAdapterPosition(), alertViewHolder.alert);
    }

    /**
     * Fire-and-forget database write on a new thread; the UI updates before it finishes.
     */
    private void saveActivation(final int threshold, final boolean isActive, final long actionTime) {
        final MoodDatabaseHelper moodDatabaseHelper = new MoodDatabaseHelper(context);
        new Thread(
            new Runnable() {
                public void run() {
                    moodDatabaseHelper.updateAlertActivation(threshold, isActive, actionTime, 0);
                }
            }
        ).start();
    }

    /**
     * Same contract as updateAlert: synchronous, returning the new threshold or null after showing
     * a toast.
     */
    private Integer insertAlert(Alert alert) {
        Integer num = new MoodDatabaseHelper(context).insertAlert(alert);
        if (num == null) {
            Toast.makeText(
                    context,
                    context.getString(R.string.problem_saving_alert),
                    Toast.LENGTH_LONG
            ).show();
        }
        return num;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Only swaps the two entries in memory and moves the row; nothing is written to the database
     * here.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(alerts, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return false;
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindAlert((AlertViewHolder) viewHolder, position);
    }


    /**
     * Drops the activity and host references once the list is detached. Binding relies on
     * onCreateViewHolder setting context again.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        context = null;
        listener = null;
    }

    /**
     * Acts only when the context is a BaseActivity reporting a pro user. It unlocks every scale,
     * but the labels keep their locked suffix, and rows already bound keep their listeners until
     * rebound.
     */
    public void enableAllScales() {
        if (context != null && context instanceof BaseActivity && ((BaseActivity) context).isProUser() && enabledFlags != null) {
            Collections.fill(enabledFlags, true);
        }
    }

    /**
     * Resets the holder to the alert at i and takes a separate edited copy. Spinner changes touch
     * only the copy until save.
     */
    public void bindAlert (final AlertViewHolder holder, int i) {
        holder.alert = (Alert) alerts.get(i);
        holder.editedAlert = new Alert(holder.alert);

        // Day count of the alert's duration window, used below to decide whether the last trigger
        // is shown bold.
        switch (holder.alert.getDuration()) {
            case THREE_DAYS: holder.durationDays = 3; break;
            case ONE_WEEK: holder.durationDays = 7; break;
            case TWO_WEEKS: holder.durationDays = 14; break;
            case ONE_MONTH: holder.durationDays = 30; break;
            default: break;
        }

        // Day, full month name and year, in the default locale.
        dateFormat = new SimpleDateFormat("dd MMMM yyyy");

        holder.sortIconView.setTypeface(iconTypeface);

        holder.sortIconView.setOnTouchListener(
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Dragging starts on ACTION_DOWN, the first touch of the sort icon. Returning
                    // true consumes every event of that touch.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.onDragStart(holder);
                    }
                    return true;
                }
            });

        setEditMode(holder.alert.isManual(), holder);

        // Archived entries skip the read-only texts; for them, save inserts a new alert and cancel
        // removes the row.
        if (!holder.alert.isArchived()) {
            holder.scaleText.setText(holder.alert.getSubtitle());

            holder.typeText.setText(holder.alert.getType().toString(context));
            holder.directionText.setText(holder.alert.getDirection().toString(context));
            holder.sizeText.setText(holder.alert.getSize().toString(context));
            holder.durationText.setText(holder.alert.getDuration().toString(context));
            // End time is the moment the active switch last changed, in seconds, so it is scaled
            // to milliseconds for Date.
            holder.activationDateText.setText(
                    dateFormat.format(
                            new Date(holder.alert.getEndTime() * 1000)
                    )
            );

            if (holder.alert.isActive()) {
                holder.activationHeaderText.setText(context.getString(R.string.alert_active_since));
            } else {
                holder.activationHeaderText.setText(context.getString(R.string.alert_inactive_since));
            }

            Long lastTime = holder.alert.getStartTime();
            String lastDate;

            // A null or 0 start time means the alert never triggered; the see and history buttons
            // are disabled below for the same case.
            if (lastTime == null || lastTime == 0) {
                lastDate = "-";
            } else {
                lastDate = dateFormat.format(new Date(lastTime * 1000));
                // Bold when the last trigger falls within the duration window. Example: ONE_WEEK
                // gives 7*86400 = 604800 seconds, so a trigger 172800 seconds ago (two days) is
                // bold.
                if (System.currentTimeMillis() / 1000L - lastTime < holder.durationDays * 86400) {
                    holder.lastDateText.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.lastDateText.setTypeface(null, Typeface.NORMAL);
                }
            }

            holder.lastDateText.setText(lastDate);

            holder.countText.setText(String.valueOf(holder.alert.getCurrentLevel()));
        }

        // An alert whose scale is not among the known keys gets that scale appended to all four
        // lists, so the spinner can still select it. The lock rule is the same as in the
        // constructor, but pro status comes from the activity, so context must be a BaseActivity.
        if (!scaleKeys.contains(holder.alert.getName())) {
            scaleKeys.add(holder.alert.getName());
            scaleColors.add(holder.alert.getNotes());
            if (((BaseActivity) context).isProUser() || !this.lockedKeys.contains(holder.alert.getName())) {
                scaleLabels.add(holder.alert.getSubtitle());
                enabledFlags.add(true);
            } else {
                scaleLabels.add(holder.alert.getSubtitle() + this.lockedSuffix);
                enabledFlags.add(false);
            }
        }

        // The adapter wraps scaleLabels itself, so labels appended by later binds also appear.
        ArrayAdapter<String> scaleAdapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_spinner_item,
                scaleLabels);
        scaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.scaleSpinner.setAdapter(scaleAdapter);

        // The selection is found by key. The listener copies the key, color and label at the chosen
        // index into the edited copy even when the scale is locked; the dialog only prompts for an
        // upgrade.
        holder.scaleSpinner.setSelection(scaleKeys.indexOf(holder.alert.getName()));
        holder.scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                holder.editedAlert.setName((String) scaleKeys.get(position));
                holder.editedAlert.setNotes((String) scaleColors.get(position));
                holder.editedAlert.setSubtitle((String) scaleLabels.get(position));
                if (!(Boolean) enabledFlags.get(position)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.pro_scales_selected))
                            .setMessage(context.getString(R.string.pro_scales_selected_alarm))
                            .setPositiveButton(context.getString(R.string.go_pro),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((BaseActivity) context).showPurchaseDialog(0);
                                        }
                                    })
                            .setNegativeButton(context.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        // Spinner positions are used as enum ordinals below, so the order of this string array
        // must match Alert.AlertType.values(). The selection is found by matching the type's
        // localized text against these labels.
        final ArrayList typeLabels = new ArrayList<String>(
                Arrays.asList(context.getResources().getStringArray(R.array.alert_types))
        );
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(
            context,
            R.layout.spinner_text,
            typeLabels);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.typeSpinner.setAdapter(typeAdapter);
        holder.typeSpinner.setSelection(
                typeLabels.indexOf(holder.alert.getType().toString(context))
        );
        holder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                holder.editedAlert.setType(Alert.AlertType.values()[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        // Same rule as the type spinner: this array's order must match
        // Alert.AlertDirection.values().
        final ArrayList directionLabels = new ArrayList<String>(
                Arrays.asList(context.getResources().getStringArray(R.array.alert_directions))
        );
        ArrayAdapter<String> directionAdapter = new ArrayAdapter<String>(
            context,
            R.layout.spinner_text,
            directionLabels);
        directionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.directionSpinner.setAdapter(directionAdapter);
        holder.directionSpinner.setSelection(
                directionLabels.indexOf(holder.alert.getDirection().toString(context))
        );
        holder.directionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                holder.editedAlert.setDirection(Alert.AlertDirection.values()[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        // The order of this array must match Alert.AlertSize.values(), since the position is the
        // ordinal.
        final ArrayList sizeLabels = new ArrayList<String>(
                Arrays.asList(context.getResources().getStringArray(R.array.alert_sizes))
        );
        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(
                context,
                R.layout.spinner_text,
                sizeLabels);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.sizeSpinner.setAdapter(sizeAdapter);
        holder.sizeSpinner.setSelection(
                sizeLabels.indexOf(holder.alert.getSize().toString(context))
        );
        holder.sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                holder.editedAlert.setSize(Alert.AlertSize.values()[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        // The order of this array must match Alert.AlertDuration.values(), since the position is
        // the ordinal.
        final ArrayList durationLabels = new ArrayList<String>(
                Arrays.asList(context.getResources().getStringArray(R.array.alert_durations))
        );
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(
                context,
                R.layout.spinner_text,
                durationLabels);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.durationSpinner.setAdapter(durationAdapter);
        holder.durationSpinner.setSelection(
                durationLabels.indexOf(holder.alert.getDuration().toString(context))
        );
        holder.durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                holder.editedAlert.setDuration(Alert.AlertDuration.values()[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        holder.activeSwitch.setOnCheckedChangeListener(null);
        holder.activeSwitch.setChecked(holder.alert.isActive());

        // Each toggle stamps the current time as the end time, saves active state and time on a
        // background thread, and refreshes the date and the active/inactive header at once.
        holder.activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                long endTime = System.currentTimeMillis() / 1000L;
                holder.alert.setActive(isChecked);
                holder.alert.setEndTime(endTime);
                saveActivation(holder.alert.getThreshold(), isChecked, endTime);
                holder.activationDateText.setText(
                        dateFormat.format(
                                new Date(
                                        holder.alert.getEndTime() * 1000)
                        )
                );
                if (holder.alert.isActive()) {
                    holder.activationHeaderText.setText(context.getString(R.string.alert_active_since));
                } else {
                    holder.activationHeaderText.setText(context.getString(R.string.alert_inactive_since));
                }
            }
        });

        // Re-copying discards choices left over from earlier edits. Setting manual then rebinds
        // the row into edit mode.
        holder.editButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    holder.editedAlert = new Alert(holder.alert);
                    setAlertManual(true, holder);
                }
            });

        // Deletion goes through a confirmation dialog; the row is only removed when it is
        // confirmed.
        holder.deleteButton.setOnClickListener(
            new DeleteClickListener(this, holder)
        );

        // Archives in the background, reports the alert to the host as the current one, then
        // removes the row. The position is read before notifying, while it still matches the
        // removed index.
        holder.archiveButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) return;
                    archiveAlert(holder.alert.getThreshold(), holder.alert.isActive());
                    listener.onAlertChanged(holder.alert, true);
                    alerts.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);
                }
            });

        // Archived entries are inserted as new alerts. Otherwise the five editable fields are
        // compared and a change of any one, for example only the duration from ONE_WEEK to
        // TWO_WEEKS, replaces the stored alert. The replace keeps the old active state and
        // activateAlert installs the result. If nothing changed, only manual is cleared. A null
        // database result returns early and keeps the form open; otherwise the final call leaves
        // edit mode.
        holder.saveButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.alert.isArchived()) {
                        Integer threshold = insertAlert(holder.editedAlert);
                        if (threshold == null) {
                            return;
                        }
                        activateAlert(holder, threshold);
                        listener.onAlertsModified();
                    } else {
                        if (
                            !(holder.editedAlert.getName().equals(holder.alert.getName()))
                            || !(holder.editedAlert.getType() == holder.alert.getType())
                            || !(holder.editedAlert.getDirection() == holder.alert.getDirection())
                            || !(holder.editedAlert.getSize() == holder.alert.getSize())
                            || !(holder.editedAlert.getDuration() == holder.alert.getDuration())
                            ) {
                            boolean reactivate = holder.alert.isActive();
                            // The host is told about the old alert before it is replaced, with
                            // isCurrent false.
                            listener.onAlertChanged(holder.alert, false);
                            Integer threshold = updateAlert(holder.editedAlert, reactivate);
                            if (threshold == null) {
                                return;
                            }
                            holder.alert.setManual(false);
                            ((Alert) alerts.get(holder.getAdapterPosition())).setManual(false);
                            activateAlert(holder, threshold);
                        } else {
                            holder.alert.setManual(false);
                            ((Alert) alerts.get(holder.getAdapterPosition())).setManual(false);
                        }
                    }
                    setAlertManual(false, holder);
                }
            });

        // For an archived entry, cancel drops the unsaved row and tells the host. Otherwise every
        // spinner is set back to the saved alert's values before leaving edit mode.
        holder.cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (holder.alert.isArchived()) {
                            setAlertManual(false, holder);
                            alerts.remove(holder.getAdapterPosition());
                            notifyItemRemoved(holder.getAdapterPosition());
                            listener.onAlertsModified();
                        } else {
                            holder.scaleSpinner.setSelection(scaleKeys.indexOf(holder.alert.getName()));
                            holder.typeSpinner.setSelection(typeLabels.indexOf(holder.alert.getType().toString(context)));
                            holder.directionSpinner.setSelection(directionLabels.indexOf(holder.alert.getDirection().toString(context)));
                            holder.sizeSpinner.setSelection(sizeLabels.indexOf(holder.alert.getSize().toString(context)));
                            holder.durationSpinner.setSelection(durationLabels.indexOf(holder.alert.getDuration().toString(context)));
                            setAlertManual(false, holder);
                        }
                    }
                });

        holder.activationInfoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onActivationInfo(holder.alert.getThreshold());
                    }
                });

        // Without a recorded trigger there is nothing to show, so both buttons are disabled and
        // get no click listener.
        if (holder.alert.getStartTime() == null || holder.alert.getStartTime() == 0) {
            holder.seeButton.setEnabled(false);
            holder.historyButton.setEnabled(false);
        }
        else {
            holder.seeButton.setEnabled(true);
            holder.historyButton.setEnabled(true);
            holder.seeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Looks up the flag by the alert's scale key. An unlocked scale opens
                            // the detail screen with the alert as an extra and a left slide; a
                            // locked one shows the upgrade dialog.
                            if ((Boolean) enabledFlags.get(scaleKeys.indexOf(holder.alert.getName()))) {
                                Intent in = new Intent(context, AlertsHowItHappenedActivity.class);
                                in.putExtra("CONST_EXTRA_ALERT", holder.alert);
                                context.startActivity(in);
                                ((AppCompatActivity) context).overridePendingTransition(R.anim.left_in, R.anim.left_out);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.pro_scales_selected))
                                        .setMessage(context.getString(R.string.pro_scales_selected_alarm))
                                        .setPositiveButton(context.getString(R.string.go_pro),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((BaseActivity) context).showPurchaseDialog(0);
                                                    }
                                                })
                                        .setNegativeButton(context.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });

            holder.historyButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onShowHistory(holder.alert);
                        }
                    }
            );
        }

    }

    /**
     * This is where context is set for the whole adapter. The icon font is loaded again for every
     * holder created.
     */
    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        View inflate =  LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.card_alert,
                viewGroup,
                false);
        iconTypeface = TypefaceLoader.loadTypeface(context, "fonts/MaterialIcons.ttf");
        return new AlertViewHolder (inflate);
    }

    /**
     * Holds the saved alert and its edited copy, the duration in days and every view of one card.
     * Views are looked up once here and reused on each bind.
     */
    public class AlertViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        /**
         * Set from the alert's duration during bind; ONE_MONTH counts as 30 days.
         */
        public int durationDays;
        public Alert alert;
        public Alert editedAlert;
        public CardView cardView;
        public TextView sortIconView;
        public SwitchMaterial activeSwitch;
        public Group scaleGroup;
        public TextView scaleText;
        public TextView typeText;
        public TextView directionText;
        public TextView sizeText;
        public TextView durationText;
        public Group spinnerGroup;
        public Spinner scaleSpinner;
        public Spinner typeSpinner;
        public Spinner directionSpinner;
        public Spinner sizeSpinner;
        public Spinner durationSpinner;
        public Group activationGroup;
        public TextView activationDateText;
        public Button_MaterialIcons activationInfoButton;
        public TextView activationHeaderText;
        public Group lastGroup;
        public TextView lastDateText;
        public Button_MaterialIcons seeButton;
        public TextView countText;
        public Button_MaterialIcons historyButton;
        public Group buttonsShowGroup;
        public Button deleteButton;
        public Button archiveButton;
        public Button editButton;
        public Group buttonsEditGroup;
        public Button saveButton;
        public Button cancelButton;

        public AlertViewHolder(View view) {
            super(view);
            this.cardView = (CardView) view;
            this.sortIconView = (TextView) view.findViewById(R.id.tv_alert_sort_icon);
            this.activeSwitch = (SwitchMaterial) view.findViewById(R.id.switch_alert_on_off);
            this.scaleGroup = view.findViewById(R.id.group_alert_tv);
            this.scaleText = (TextView) view.findViewById(R.id.tv_alert_scale);
            this.typeText = (TextView) view.findViewById(R.id.tv_alert_type_ind);
            this.directionText = (TextView) view.findViewById(R.id.tv_alert_direction_ind);
            this.sizeText = (TextView) view.findViewById(R.id.tv_alert_size_ind);
            this.durationText = (TextView) view.findViewById(R.id.tv_alert_duration_ind);
            this.spinnerGroup = view.findViewById(R.id.group_alert_spinner);
            this.scaleSpinner = (Spinner) view.findViewById(R.id.spinner_alert_scale);
            this.typeSpinner = (Spinner) view.findViewById(R.id.spinner_alert_type);
            this.directionSpinner = (Spinner) view.findViewById(R.id.spinner_alert_direction);
            this.sizeSpinner = (Spinner) view.findViewById(R.id.spinner_alert_size);
            this.durationSpinner = (Spinner) view.findViewById(R.id.spinner_alert_duration);
            this.activationGroup = view.findViewById(R.id.group_alert_activation);
            this.activationDateText = (TextView) view.findViewById(R.id.tv_alert_activation_date);
            this.activationInfoButton = (Button_MaterialIcons) view.findViewById(R.id.btn_alert_activation_information);
            this.activationHeaderText = view.findViewById(R.id.tv_alert_activation_header);
            this.lastGroup = view.findViewById(R.id.group_alert_last);
            this.lastDateText = (TextView) view.findViewById(R.id.tv_alert_last_date);
            this.seeButton = (Button_MaterialIcons) view.findViewById(R.id.btn_alert_see);
            this.countText = (TextView) view.findViewById(R.id.tv_alert_count);
            this.historyButton = (Button_MaterialIcons) view.findViewById(R.id.btn_alert_history);
            this.buttonsShowGroup = view.findViewById(R.id.group_alert_buttons_show);
            this.deleteButton = (Button) view.findViewById(R.id.btn_alert_delete);
            this.archiveButton = (Button) view.findViewById(R.id.btn_alert_archive);
            this.editButton = (Button) view.findViewById(R.id.btn_alert_edit);
            this.buttonsEditGroup = view.findViewById(R.id.group_alert_buttons_edit);
            this.saveButton = (Button) view.findViewById(R.id.btn_alert_save);
            this.cancelButton = (Button) view.findViewById(R.id.btn_alert_cancel);
        }

        /**
         * Dims the card while it is being dragged; onItemClear restores full opacity.
         */
        @Override
        public void onItemSelected() {
            this.cardView.setAlpha(0.5f);
        }

        @Override
        public void onItemClear() {
            this.cardView.setAlpha(1.0f);
        }

        @Override
        public String toString() {
            // Adds the card's scale text to the default description, so a holder can be recognised
            // in logs.
            return super.toString() + " '" + this.scaleText.getText() + "'";
        }
    }
}
