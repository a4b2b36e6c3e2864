/*
 * Backs an ExpandableListView of contacts, with group headers taken from one list and each group's
 * children from the list at the same index in a parallel list of lists. A child whose id is 0
 * renders as a single title line. Any other child renders as a contact row with a head image, a
 * name, a phone number and call and message buttons. The call button opens the dialer, and the
 * message button starts WriteMessageActivity with a one-person receiver list. The phone number and
 * call button are hidden only when userType is 0 and the person's show_phone is 1.
 */
package com.quatetix.zhjy.android.v2.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.WriteMessageActivity;
import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddressExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Parallel to child_array: group i's header is group_array.get(i) and its children are
     * child_array.get(i), so child_array needs at least as many entries as group_array.
     */
    private List<String> group_array;
    private List<List<PersonEntity>> child_array;
    /**
     * Both fields hold the same Activity from the constructor; context starts activities and ctx
     * is passed to Utils.enterAnim.
     */
    private Context context;
    private Activity ctx;
    private LayoutInflater groupInflater;
    private LayoutInflater childInflater;
    private int userType;
    /**
     * Passed with the person id to ImageViewUtil.loadImage for each child row's head image.
     */
    private ExpandableListView listView;

    public AddressExpandableListAdapter(Activity ctx, List<String> group_array, List<List<PersonEntity>> child_array, int userType, ExpandableListView listView) {
        super();
        this.context = ctx;
        this.ctx = ctx;
        this.group_array = group_array;
        this.child_array = child_array;
        groupInflater = LayoutInflater.from(ctx);
        childInflater = LayoutInflater.from(ctx);
        this.userType = userType;
        this.listView = listView;
    }

    @Override
    public int getGroupCount() {
        return group_array.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return child_array.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return group_array.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return child_array.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only the child position, so children in different groups share ids;
        // hasStableIds returns false, so the list does not treat these ids as stable identities.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Group rows reuse the recycled view when one is given and are inflated without a
            // parent otherwise.
            view = groupInflater.inflate(R.layout.address_list_expandable_group_item, null);
        }

        TextView group_name = (TextView) view.findViewById(R.id.group_name);
        group_name.setText(group_array.get(groupPosition));

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {

        // The recycled view is never reused here: every call inflates a fresh layout, so a row of
        // either layout can be given any person without checking which layout it was built from.
        final PersonEntity person = child_array.get(groupPosition).get(childPosition);

        // Id 0 selects the title layout with no buttons; the name is followed by the show_phone
        // value in full-width parentheses, e.g. name "A" with show_phone 1 shows "A（1）".
        if (person.getId() == 0) {
            view = childInflater.inflate(R.layout.address_list_expandable_child_item_teacher_parent, null);
            TextView text = (TextView) view.findViewById(R.id.teacher_parent_item_title);
            text.setText(person.getName() +"（" + person.getShow_phone() + "）");
        }
        else {
            view = childInflater.inflate(R.layout.address_list_expandable_child_item, null);

            final ImageView identity_head_image = (ImageView) view.findViewById(R.id.identity_head_image);
            final TextView identity_name = (TextView) view.findViewById(R.id.identity_name);
            final TextView identity_phone = (TextView) view.findViewById(R.id.identity_phone);
            final Button call_btn = (Button) view.findViewById(R.id.call_btn);
            final Button send_mes_btn = (Button) view.findViewById(R.id.send_mes_btn);

            identity_name.setText(person.getName());
            identity_phone.setText(person.getCellphone());

            ImageViewUtil.loadImage(identity_head_image, person.getHeadUrl(), "small", listView, person.getId());

            call_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The DIAL action opens the dialer with the number filled in; it does not
                    // place the call itself.
                    Intent phoneIntent = new Intent("android.intent.action.DIAL",
                            Uri.parse("tel:" + person.getCellphone()));
                    context.startActivity(phoneIntent);
                    Utils.enterAnim(ctx);
                }
            });

            send_mes_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WriteMessageActivity.class);
                    // The list is created as an ArrayList, so the cast on the
                    // putParcelableArrayList line succeeds at runtime.
                    List<ReceiverEntity> receiverList = new ArrayList<ReceiverEntity>();//收信人列表
                    ReceiverEntity receiver = new ReceiverEntity(person.getHeadUrl(), 0, person.getName(), person.getId());//创建收信人
                    receiverList.add(receiver);
                    Bundle bundle = new Bundle();
                    // "receiverList" is the same key AddReceiverActivity uses when it returns a
                    // chosen receiver.
                    bundle.putParcelableArrayList("receiverList", (ArrayList<? extends Parcelable>) receiverList);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    Utils.enterAnim(ctx);
                }
            });

            // Both conditions must hold to hide the number; with any other userType the number and
            // call button are shown whatever show_phone holds.
            if (userType == 0 && person.getShow_phone() == 1) {
                identity_phone.setVisibility(View.GONE);
                call_btn.setVisibility(View.GONE);
            }
            else {
                identity_phone.setVisibility(View.VISIBLE);
                call_btn.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable; their actions come only from the call and message
        // buttons.
        return false;
    }
}
