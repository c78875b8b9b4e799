package info.cyvatix.cyvatix.Insights.Feel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.ui_elements.Button_MaterialIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.insights.FeelDomain;
import app.insights.LabelItem;
import app.util.TypefaceLoader;

/**
 * An expandable list adapter. The data structure it can read is built up of two
 * member objects: A list holding all group headers of the list, and a hash map mapping each group
 * to a list of labels. The group headers represent the categories (location, person and actions),
 * and the labels carry the names, icons and colors of the items to be shown.
 */
public class CompareExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<FeelDomain> groups;
    private HashMap<FeelDomain, ArrayList<LabelItem>> children;
    private GroupEditListener listener;

    /**
     * The 'MaterialIcons' and 'avatar' icon fonts for the icons of the labels
     */
    private Typeface iconTypeface;
    private Typeface avatarTypeface;


    /**
     * Public constructor
     *
     * @param context the context of the calling activity, which has to implement {@link GroupEditListener}
     * @param groups the label groups to be rendered as list headers
     * @param children the underlying hash map containing all sub-labels to be rendered
     */
    public CompareExpandableAdapter(Context context, List<FeelDomain> groups, HashMap<FeelDomain, ArrayList<LabelItem>> children)
    {
        // groups and children are kept by reference, not copied, so the caller's later changes
        // show up here after notifyDataSetChanged.
        this.context = context;
        this.groups = groups;
        this.children = children;

        // The context doubles as the edit listener. If it does not implement GroupEditListener,
        // construction fails with a ClassCastException that names the context.
        try
        {
            this.listener = (GroupEditListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement GroupEditListener");
        }

        // Both fonts are loaded once here instead of in every getChildView call.
        this.iconTypeface = TypefaceLoader.loadTypeface(context,"fonts/MaterialIcons.ttf");
        this.avatarTypeface = TypefaceLoader.loadTypeface(context,"fonts/avatar.ttf");
    }


    /**
     * Refresh adapter with new data
     * @param groups the label groups to be rendered as list headers
     * @param children the underlying hash map containing all sub-labels to be rendered
     */
    public void updateData(List<FeelDomain> groups, HashMap<FeelDomain, ArrayList<LabelItem>> children)
    {
        // Null input or empty groups are ignored, so this method cannot clear the list.
        if(groups == null || children == null || groups.size() == 0)
            return;

        this.groups = groups;
        this.children = children;

        notifyDataSetChanged();
    }


    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Every entry in groups needs a list in children, or get returns null and the chained get
        // throws NullPointerException.
        return this.children.get(this.groups.get(groupPosition)).get(childPosition);
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and convertView is never reused, so no state carries
        // over between children.
        convertView = inflater.inflate(R.layout.listitem_general, parent, false);

        LabelItem item = (LabelItem) getChild(groupPosition, childPosition);

        TextView iconView = (TextView) convertView.findViewById( R.id.tv_listitem_icon);
        TextView label = (TextView) convertView.findViewById(R.id.tv_listitem_label);

        label.setText(item.getLabel());
        iconView.setText(item.getSubtitle());
        iconView.setTextColor(Color.parseColor(item.getColor()));

        // PERSON labels use avatar glyphs; every other domain uses MaterialIcons.
        if(getGroup(groupPosition).equals(FeelDomain.PERSON))
        {
            iconView.setTypeface(avatarTypeface);
        }

        else
        {
            iconView.setTypeface(iconTypeface);
        }

        return convertView;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        return this.children.get(this.groups.get(groupPosition)).size();
    }


    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }


    @Override
    public int getGroupCount() {
        return this.groups.size();
    }


    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        FeelDomain c = (FeelDomain) getGroup(groupPosition);
        String listTitle = null;

        // A domain other than these four leaves listTitle null.
        switch(c)
        {
            case LOCATION:
                listTitle = context.getString(R.string.scale_misc_01_location_name);
            break;
            case PERSON:
                listTitle = context.getString(R.string.scale_misc_02_company_name);
            break;
            case ACTION1:
                listTitle = context.getString(R.string.scale_misc_03_action_primary_name);
            break;
            case ACTION2:
                listTitle = context.getString(R.string.scale_misc_04_action_secondary_name);
            break;
        }

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout params declared on the header's root element are not
            // applied.
            convertView = inflater.inflate(R.layout.list_header_edit,null);
        }

        TextView listHeader = (TextView) convertView
                .findViewById(R.id.tv_list_header);
        listHeader.setTypeface(null, Typeface.BOLD);

        listHeader.setText( isExpanded ?
                context.getString(R.string.expanded_, listTitle) :
                context.getString(R.string.collapsed_, listTitle));

        Button_MaterialIcons btn_listHeader = (Button_MaterialIcons) convertView.findViewById(R.id.btn_list_header_edit);
        // The listener is set again on every call because a reused header view may now show a
        // different group.
        btn_listHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGroupEditClicked((FeelDomain)getGroup(groupPosition));
            }
        });

        return convertView;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are display only and cannot be selected.
        return false;
    }


    public interface GroupEditListener
    {
        void onGroupEditClicked(FeelDomain g);
    }


}
