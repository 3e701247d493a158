/*
 * Shows classes in an expandable list: each ClassData is a group row with its name, date and a
 * status icon, and its merged messages are the child rows. A group with any merged message gets a
 * ban icon in the cancel colour, otherwise a check icon in the success colour. A child row shows a
 * string resource when AddClientsToClassesResponse maps the message to one, and the raw message
 * text when it maps to empty_message. Group rows keep their views in a GroupHolder stored as the
 * view tag.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ClassMessageAdapter extends BaseExpandableListAdapter
{
    private Context context;
    /**
     * The list passed to the constructor is used directly, so the adapter reads its current
     * contents.
     */
    private ArrayList<ClassData> classes;
    
    /**
     * Group dates read as the full date, then " - ", then the short time, both in the default
     * locale's formats.
     */
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);

    public ClassMessageAdapter(Context context, ArrayList<ClassData> classes) 
    {
        this.classes = classes;
        this.context = context;
    }

    @Override
    public int getGroupCount() 
    {
        return classes.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) 
    {
        // The child count is the number of merged messages, so a class with no messages has no
        // children.
        return classes.get(groupPosition).getMergedMessages().size();
    }

    @Override
    public Object getGroup(int groupPosition) 
    {
        return classes.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) 
    {
        return classes.get(groupPosition).getMergedMessages().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) 
    { 
        return classes.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) 
    {
        // Child ids come from the message's hashCode, so equal messages share an id; hasStableIds
        // returning false means the list does not rely on these ids.
        return getChild(groupPosition, childPosition).hashCode(); 
    }

    @Override
    public boolean hasStableIds() 
    { 
        return false; 
    }

    @Override
    public boolean isChildSelectable (int groupPosition, int childPosition) 
    {
        return false;
    }
    
    /**
     * Holds the group row's views, so a recycled row skips findViewById.
     */
    private class GroupHolder
    {
        public IconTextView iconView;
        public TextView nameView;
        public TextView dateView;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
    {
        GroupHolder groupHolder;

        // A row is inflated only when no recycled view is given; otherwise its holder comes from
        // the tag set here.
        if (convertView == null)
        {
            groupHolder = new GroupHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.class_message_row, parent, false);

            groupHolder.iconView = (IconTextView)convertView.findViewById(R.id.iconAwesome);
            groupHolder.nameView = (TextView)convertView.findViewById(R.id.className);
            groupHolder.dateView = (TextView)convertView.findViewById(R.id.classDate);

            convertView.setTag(groupHolder);
        }
        else
        {
            groupHolder = (GroupHolder)convertView.getTag();
        }

        ClassData classData = classes.get(groupPosition);
        
        // set the classes' date
        Date startDate = classData.getStartDateTime();
        // A missing start date, and below a missing description, both set empty text, which also
        // clears text left by a recycled row.
        if (startDate != null) {
        	groupHolder.dateView.setText(dateFormat.format(startDate) + " - " + timeFormat.format(startDate));
        } else {
        	groupHolder.dateView.setText("");
        }
        
        // set the classes' name
        ClassDescription classDescription = classData.getClassDescription();
        groupHolder.nameView.setText(classDescription != null ? classDescription.getName() : "");
        
        // set the class status color
        if (classData.getMergedMessages() != null && classData.getMergedMessages().size() > 0)
        {
            groupHolder.iconView.setTextColor(ContextCompat.getColor(context, R.color.cancelAction));
            groupHolder.iconView.setText("{" + FontAwesomeIcons.fa_ban.key() + "}");
        }
        else
        {
            groupHolder.iconView.setTextColor(ContextCompat.getColor(context, R.color.successAction));
            groupHolder.iconView.setText("{" + FontAwesomeIcons.fa_check_circle_o.key() + "}");
        }

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
    {
        View view;
        
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view =inflater.inflate(R.layout.class_message_row_child, parent, false);
        }
        else
        {
            view = convertView;
        }
        String child = getChild(groupPosition, childPosition).toString();
        // Messages that map to empty_message have no string resource and are shown verbatim below.
        int messageId = AddClientsToClassesResponse.convertMessageToStringResource(child);
        
        // The child layout's root must itself be a TextView, since the whole inflated view is cast
        // to one.
        TextView textView = (TextView)view;
        if(messageId != R.string.empty_message){
        	textView.setText(messageId);
        } else {
            textView.setText(child);        	
        }
        
        return view;
    }

}
