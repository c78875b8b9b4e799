package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.image.ImageRecord;
import app.util.AppUtils;
import app.util.PhotoHelper;

/**
 * Specific {@link RecyclerView.Adapter} for photos.
 */
public class PhotoListAdapter extends RecyclerView.Adapter
{
    /**
     * Listener interface to react to photo selection.
     */
    public interface PhotoClickListener
    {
        /**
         * Called when a photo is selected.
         *
         * @param timestamp Timestamp of the selected photo
         */
        void onPhotoClick(long timestamp);
    }

    /**
     * ViewHolder for photo list items.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * UI related to the time when the photo was logged.
         */
        public TextView titleView;

        /**
         * Root of ViewHolder for easy access
         */
        public final View root;

        /**
         * The preview photo of this item
         */
        public ShapeableImageView photoView;

        /**
         * Timestamp identifying the photo of this item.
         */
        public long photoId;

        /**
         * Create a new photo view holder and set members for easy access.
         *
         * @param v Base view for this item
         */
        public PhotoViewHolder(View v)
        {
            super(v);
            root = v;
            titleView = v.findViewById(R.id.tv_listitem);
            photoView = v.findViewById(R.id.iv_listitem_survey_photo);
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

    /**
     * Formatter to display a time stamp.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Context from which the Adapter was created.
     */
    private Context context;

    /**
     * Listener for callbacks when an item is selected.
     */
    private PhotoClickListener listener;

    /**
     * List reference that contains all initially displayed data.
     */
    private ArrayList<ImageRecord> photos;

    /**
     * Create a new adapter for photos.
     *
     * @param photos   Data to display
     * @param listener Listener to act upon selection
     */

    public PhotoListAdapter(ArrayList<ImageRecord> photos, PhotoClickListener listener)
    {
        super();
        this.listener = listener;
        // The list is copied, so later changes to the caller's list do not show until setPhotos is
        // called.
        this.photos = new ArrayList(photos);
    }

    /**
     * Define the contents of a particular photo item.
     *
     * @param photoHolder UI element of the bound photo
     * @param position    Index of the photo
     */
    public void bindPhoto(PhotoViewHolder photoHolder, final int position)
    {
        photoHolder.photoId = photos.get(position).getTimestamp();
        // photoId is a date-time value, not epoch time. It is converted to seconds and then
        // multiplied by 1000 for Date.
        photoHolder.titleView.setText(dateFormat.format(new Date(AppUtils.dateTimeToEpochSeconds(photoHolder.photoId) * 1000)));
        photoHolder.root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    listener.onPhotoClick(photoHolder.photoId);
                }
            }
        });
        // Items without preview bytes hide the image view, and the row shows only its title.
        byte[] preview = photos.get(position).getData();
        if (preview == null)
        {
            photoHolder.photoView.setVisibility(View.GONE);
        } else
        {
            photoHolder.photoView.setVisibility(View.VISIBLE);
            // match aspect ratio
            Bitmap previewBitmap = PhotoHelper.decodeBitmap(preview);
            // A value above 1 means landscape. Landscape previews are 42dp wide with a smaller
            // height; for example, a ratio of 2 gives 42dp by 21dp. Otherwise only the width
            // shrinks, so a ratio of 0.5 gives a width of 21dp.
            double ratio = previewBitmap.getWidth() * 1.0 / previewBitmap.getHeight();
            if (ratio > 1.0)
            {
                photoHolder.photoView.getLayoutParams().width =
                        (int) AppUtils.dpToPx(42.0f, context);
                photoHolder.photoView.getLayoutParams().height =
                        (int) (AppUtils.dpToPx(42.0f, context) / ratio);
            } else
            {
                photoHolder.photoView.getLayoutParams().width =
                        (int) (AppUtils.dpToPx(42.0f, context) * ratio);
                photoHolder.photoView.getLayoutParams().height =
                        (int) AppUtils.dpToPx(42.0f, context);
            }
            // The layout params were changed in place, so a new layout pass is requested for the
            // new size to take effect.
            photoHolder.photoView.requestLayout();
            photoHolder.photoView.setImageBitmap(previewBitmap);
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The context is kept for dp conversion in bindPhoto, so binding depends on at least one
        // view having been created.
        context = parent.getContext();
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean use24h = sharedPreferences.getBoolean(context.getString(R.string.prefvalue_24h), true);
        if (use24h)
        {
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_24h));
        } else
        {
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_time_no_sec_12h));
        }
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_simple_with_image, parent, false);
        TypedValue typedValue = new TypedValue();
        context.getTheme()
                .resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        // Uses the theme's selectable background so rows show touch feedback.
        v.setBackgroundResource(typedValue.resourceId);
        return new PhotoViewHolder(v);
    }

    /**
     * Set a new photos list to display with the adapter
     *
     * @param photos Data to display
     */
    public void setPhotos(ArrayList<ImageRecord> photos)
    {
        this.photos = new ArrayList(photos);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        bindPhoto(viewHolder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        listener = null;
        // The context is released on detach; binding before a new onCreateViewHolder would then
        // fail.
        context = null;
    }
}
