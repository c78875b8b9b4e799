/*
 * Shows archived alerts as cards in a RecyclerView, where the user can drag a card to reorder,
 * restore or permanently remove an alert, and open its explanation or history. The constructor
 * fills four index-aligned lists (keys, subtitles, labels, enabledFlags) from ScaleSelection
 * items, and bindAlert appends an entry for each alert name not yet in keys. The see button finds
 * an alert's enabled flag through its position in keys. The context is captured in
 * onCreateViewHolder, so binding, the database helpers and markAllEnabled all depend on it.
 * Database changes run on background threads while the list is updated right away.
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
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import app.database.MoodDatabaseHelper;
import app.range.ScaleSelection;
import app.util.TypefaceLoader;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import itemtouch.ItemTouchAdapter;

import itemtouch.ItemTouchViewHolder;

/**
 * Implements the drag callbacks so reordering acts on the alerts list that backs getItemCount.
 */
public class AlertsAdapter extends RecyclerView.Adapter implements itemtouch.ItemTouchAdapter{
    private final String tag = "LA_alerts_archived";
    /**
     * ScaleSelection entries, read only by the constructor.
     */
    private ArrayList items;
    private ArrayList excludedIds;
    private final String suffix;
    private ArrayList alerts;
    /**
     * keys, labels, subtitles and enabledFlags grow together, so index i in each refers to the
     * same scale or alert name.
     */
    private ArrayList keys;
    private ArrayList labels;
    private ArrayList subtitles;
    private ArrayList enabledFlags;
    /**
     * Set when the first view holder is created and cleared on detach, so it is null before any
     * card exists and after the adapter leaves its RecyclerView.
     */
    private android.content.Context context;
    private Typeface typeface;
    private AlertActionListener listener;
    /**
     * Rebuilt on every bind with the device's current locale.
     */
    private SimpleDateFormat dateFormat;

    /**
     * A local copy of excludedIds is kept. For example, with item keys A and B, B excluded and
     * viewAll false, the result is labels [A's label, B's label + suffix] and enabledFlags [true,
     * false]. With viewAll true, every flag is true and no suffix is added.
     */
    public AlertsAdapter(AlertActionListener listener, ArrayList alerts_list ,ArrayList items, List excludedIds, boolean viewAll, String suffix) {
        this.alerts = alerts_list;
        this.listener = listener;
        this.items = items;
        this.excludedIds = new ArrayList(excludedIds);
        this.suffix = suffix;
        this.enabledFlags = new ArrayList();
        this.labels = new ArrayList();
        this.keys = new ArrayList();
        this.subtitles = new ArrayList();
        for (int i = 0; i < items.size(); i++ ) {
            keys.add(((ScaleSelection)items.get(i)).getKey());
            subtitles.add(((ScaleSelection)items.get(i)).getSubtitle());
            if (!viewAll && excludedIds.contains(((ScaleSelection)items.get(i)).getKey())) {
                labels.add(((ScaleSelection) items.get(i)).getLabel() + suffix);
                enabledFlags.add(false);
            } else {
                labels.add(((ScaleSelection) items.get(i)).getLabel());
                enabledFlags.add(true);
            }
        }
    }

    /**
     * Builds a new helper for each call and runs the delete on its own thread, so the click
     * handler never waits on the database. The caller removes the row without waiting for the
     * result.
     */
    private void deleteAlert(final int threshold){
        final  MoodDatabaseHelper db =new MoodDatabaseHelper(context);
        Thread th =new Thread(new Runnable() {
            @Override
            public void run() {
                db.deleteAlert(threshold,0);

            }

        });
        th.start();

    }

    /**
     * Works like deleteAlert, but calls activateAlert with the same threshold and 0 arguments.
     */
    private void restoreAlert(final int threshold){
        final MoodDatabaseHelper db= new MoodDatabaseHelper(context);
        Thread th= new Thread(new Runnable() {
            @Override
            public void run() {
                db.activateAlert(threshold,0);
            }
        });
        th.start();
    }

    /**
     * The hosting screen implements this to handle actions that reach beyond the list.
     */
    public interface AlertActionListener {
        /**
         * Show information about the activation of the alert
         * @param threshold limit that defines the alert
         */
        void showActivationInfo(int threshold);

        /**
         * The alert was restored from the archive
         * @param restoredAlert the restored alert
         */
        void onAlertRestored(Alert restoredAlert);

        /**
         * Show the history of the alert
         * @param alert object containing information of the alert
         */
        void onAlertHistoryRequested(Alert alert);

        /**
         * Start dragging the alert when the user touches its drag handle
         * @param holder the holder of the touched alert
         */
        void onDragHandleTouched(AlertViewHolder holder);
    }


    // Adapter stuff
    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stored here because bindAlert, the click handlers and the database helpers all read this
        // field, not the parent's context.
        this.context = parent.getContext();
        View unit = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_alert, parent, false);
        // Reloaded on every holder creation; it supplies the icon glyph for the drag handle.
        typeface= TypefaceLoader.loadTypeface(context,"fonts/MaterialIcons.ttf");
        return new AlertViewHolder(unit);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindAlert((AlertViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The row count comes from alerts, not from items, so the two lists can differ in length.
        return alerts.size();
    }

    /**
     * Holds the card's views plus the bound alert, which the click listeners read when clicked
     * rather than when bound.
     */
    public class AlertViewHolder extends RecyclerView.ViewHolder implements itemtouch.ItemTouchViewHolder{

        public Alert alert;
        public Alert editedAlert;

        public CardView cardView;
        public TextView sortIcon;

        public SwitchMaterial onOffSwitch;
        public Group valueGroup;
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
        public TextView activationDate;
        public Button_MaterialIcons activationInfoButton;
        public TextView activationHeader;
        public Group lastGroup;
        public TextView lastDate;
        public Button_MaterialIcons seeButton;
        public TextView countText;
        public Button_MaterialIcons historyButton;
        public Group showButtonsGroup;
        public Button deleteButton;
        public Button archiveButton;
        public Button editButton;
        public Group editButtonsGroup;
        public Button saveButton;
        public Button cancelButton;
        private Group archivedButtonsGroup;
        private Button restoreButton;
        private Button removeButton;

        public AlertViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView;

            sortIcon = itemView.findViewById(R.id.tv_alert_sort_icon);

            // Normal view
            onOffSwitch = itemView.findViewById(R.id.switch_alert_on_off);
            // The on/off switch is hidden but still takes up its space in the layout.
            onOffSwitch.setVisibility(View.INVISIBLE);
            valueGroup = itemView.findViewById(R.id.group_alert_tv);
            scaleText = (TextView)itemView.findViewById(R.id.tv_alert_scale);
            typeText = itemView.findViewById(R.id.tv_alert_type_ind);
            directionText = itemView.findViewById(R.id.tv_alert_direction_ind);
            sizeText = itemView.findViewById(R.id.tv_alert_size_ind);
            durationText = itemView.findViewById(R.id.tv_alert_duration_ind);
            spinnerGroup = itemView.findViewById(R.id.group_alert_spinner);
            scaleSpinner = itemView.findViewById(R.id.spinner_alert_scale);
            typeSpinner = itemView.findViewById(R.id.spinner_alert_type);
            directionSpinner = itemView.findViewById(R.id.spinner_alert_direction);
            sizeSpinner = itemView.findViewById(R.id.spinner_alert_size);
            durationSpinner = itemView.findViewById(R.id.spinner_alert_duration);
            activationGroup = itemView.findViewById(R.id.group_alert_activation);
            activationDate = itemView.findViewById(R.id.tv_alert_activation_date);
            activationInfoButton = itemView.findViewById(R.id.btn_alert_activation_information);
            activationHeader = itemView.findViewById(R.id.tv_alert_activation_header);
            lastGroup= itemView.findViewById(R.id.group_alert_last);
            lastDate = itemView.findViewById(R.id.tv_alert_last_date);
            seeButton= itemView.findViewById(R.id.btn_alert_see);
            countText = itemView.findViewById(R.id.tv_alert_count);
            historyButton = itemView.findViewById(R.id.btn_alert_history);

            //Show buttons
            showButtonsGroup = itemView.findViewById(R.id.group_alert_buttons_show);
            deleteButton = itemView.findViewById(R.id.btn_alert_delete);
            archiveButton = itemView.findViewById(R.id.btn_alert_archive);
            editButton = itemView.findViewById(R.id.btn_alert_edit);
            // The normal and edit button groups are hidden and the archived group is shown, so
            // every card offers only restore and remove.
            showButtonsGroup.setVisibility(View.GONE);

            // Edit buttons
            editButtonsGroup = itemView.findViewById(R.id.group_alert_buttons_edit);
            saveButton = itemView.findViewById(R.id.btn_alert_save);
            cancelButton = itemView.findViewById(R.id.btn_alert_cancel);
            editButtonsGroup.setVisibility(View.GONE);

            // Archived buttons
            archivedButtonsGroup = itemView.findViewById(R.id.group_alert_buttons_archived);
            restoreButton = itemView.findViewById(R.id.btn_alert_restore);
            removeButton = itemView.findViewById(R.id.btn_alert_remove);
            archivedButtonsGroup.setVisibility(View.VISIBLE);

        }

        // ItemTouchViewHolder
        @Override
        public void onDragStart() {
            // A half-transparent card marks the one being dragged; onDragEnd puts the opacity
            // back.
            cardView.setAlpha(0.5f);
        }

        @Override
        public void onDragEnd() {
            cardView.setAlpha(1f);
        }

        public String toString() {
            // Adds the visible scale text to the default description.
            return super.toString() + " '" + scaleText.getText() + "'";
        }
    }

    // ItemTouchAdapter methods
    @Override
    public void onItemDismiss(int position) {
        // Nothing to do
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swapping the two entries matches notifyItemMoved when a drag moves one step at a time,
        // which keeps the data order and the shown order in step.
        Collections.swap(alerts, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return false;
    }

    public void markAllEnabled() {
        // Does nothing until a view holder has set the context, or when the user is not Pro. The
        // cast needs the context to be a BaseActivity.
        if((context == null) || ((BaseActivity)context).isProUser() == false) return;
        if (enabledFlags != null) {
            Collections.fill(enabledFlags, true);
        }
    }

    /**
     * Fills one card from the alert at this position and attaches its listeners, capturing the
     * holder so each click acts on the alert bound at that moment.
     */
    public void bindAlert(final AlertViewHolder holder, int position) {
        final Alert alert = (Alert) alerts.get(position);
        holder.alert = alert;
        // A separate Alert built from the bound one, stored on the holder next to the original.
        holder.editedAlert = new Alert(alert);

        dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

        // Drag and drop to sort the alerts
        holder.sortIcon.setTypeface(typeface);
        // Returning true consumes every touch on the handle. Only the initial press is passed on,
        // so the host starts a drag once per gesture.
        holder.sortIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    listener.onDragHandleTouched(holder);
                }
                return true;
            }
        });

        // Scale name
        holder.scaleText.setText(alert.getSubtitle());

        // Alert settings
        holder.typeText.setText(holder.alert.getType().toString(context));
        holder.directionText.setText(holder.alert.getDirection().toString(context));
        holder.sizeText.setText(holder.alert.getSize().toString(context));
        holder.durationText.setText(holder.alert.getDuration().toString(context));

        // Activation date
        String datePlaceholder = "-";
        try {
            // End time is in seconds and Date needs milliseconds: 1,700,000,000 s becomes
            // 1,700,000,000,000 ms. Any failure shows "-" instead.
            holder.activationDate.setText(dateFormat.format(new Date(alert.getEndTime()*1000)));
        }catch (Exception e) {
            e.printStackTrace();
            holder.activationDate.setText(datePlaceholder);
        }

        // Activation date complement
        holder.activationHeader.setText(context.getString(R.string.alert_inactive_since));

        // Last alert date
        String lastDatePlaceholder = "-";
        // A null or zero start time means there is no last date, so "-" is shown.
        Long startTimeSeconds = alert.getStartTime();
        if (startTimeSeconds != null && startTimeSeconds != 0) {
            try {
                lastDatePlaceholder = dateFormat.format(new Date(startTimeSeconds*1000));
            }catch (Exception e) {
                e.printStackTrace();
                holder.lastDate.setText(datePlaceholder);
            }
        }
        holder.lastDate.setText(lastDatePlaceholder);

        // Activation count
        holder.countText.setText(String.valueOf(alert.getCurrentLevel()));

        // Register the alert's scale and whether it is enabled
        // Binding may be called several times: prevent repetitions
        if(!keys.contains(alert.getName())) {
            keys.add(alert.getName());
            subtitles.add(alert.getNotes());
            // Reads the Pro status at bind time, unlike the constructor, which relied on viewAll.
            if (!((BaseActivity) context).isProUser() && excludedIds.contains(alert.getName())) {
                labels.add(alert.getSubtitle() + suffix);
                enabledFlags.add(false);
            } else {
                labels.add(alert.getSubtitle());
                enabledFlags.add(true);
            }
        }

        // Buttons
        holder.activationInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showActivationInfo(holder.alert.getThreshold());
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION means the holder is no longer bound to a row, for example during a
                // removal animation, so the click is ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                deleteAlert(holder.alert.getThreshold());
                // The adapter position is read once, before the item leaves the list, so both
                // calls use the same index.
                alerts.remove(adapterPosition);
                notifyItemRemoved(adapterPosition);
            }
        });
        holder.restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                // The database update starts before the listener is told, and the row is then
                // dropped from this list just as with remove.
                restoreAlert(holder.alert.getThreshold());
                listener.onAlertRestored(holder.alert);
                // remove alert from the list
                alerts.remove(adapterPosition);
                notifyItemRemoved(adapterPosition);
            }
        });
        // Listeners are set only when there is a start time. A recycled holder may keep older
        // listeners, but they cannot fire while the buttons are disabled.
        if (alert.getStartTime() != null && alert.getStartTime() != 0) {
            holder.seeButton.setEnabled(true);
            holder.historyButton.setEnabled(true);
            holder.seeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The alert's name was registered in keys during bind, so indexOf finds the
                    // matching enabled flag. A disabled scale opens the Pro dialog instead of the
                    // explanation screen.
                    if ((Boolean) enabledFlags.get(keys.indexOf(holder.alert.getName()))) {
                        // The whole alert is passed as an extra, with the slide-in animation
                        // applied after the activity starts.
                        Intent explain = new Intent(context , AlertsHowItHappenedActivity.class);
                        explain.putExtra("CONST_EXTRA_ALERT", holder.alert);
                        context.startActivity(explain);
                        ((AppCompatActivity)context).overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Offers the purchase flow through the hosting BaseActivity. The negative
                        // button just closes the dialog.
                        builder.setTitle(context.getString(R.string.pro_scales_selected))
                                .setMessage(context.getString(R.string.pro_scales_selected_alarm))
                                .setPositiveButton(context.getString(R.string.go_pro), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((BaseActivity)context).showPurchaseDialog(0);
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
            holder.historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // History is handled by the host, not by this adapter.
                    listener.onAlertHistoryRequested(holder.alert);
                }
            });
        } else {
            holder.seeButton.setEnabled(false);
            holder.historyButton.setEnabled(false);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping these references stops the adapter from holding on to the activity once it
        // leaves its RecyclerView. After this, bindAlert and markAllEnabled need a new view holder
        // to supply the context again.
        context = null;
        listener = null;
    }
}
