/*
 * Backs a flat ListView of contacts, using the same row layout as the expandable child rows, with
 * the same call and message buttons and the same rule for hiding the phone number. Rows are
 * recycled through a ViewHolder kept in each view's tag, so every bind rewrites all row state. As
 * a SectionIndexer it offers the sections "#" and A–Z and maps a section to the first contact
 * whose pinyin begins with a digit or with that letter. If that section has no match, it falls
 * back to earlier sections.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.WriteMessageActivity;
import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.widget.indexablelistview.StringMatcher;

import java.util.ArrayList;
import java.util.List;

public class AllContactsAdapter extends BaseAdapter implements SectionIndexer {

    private Context context = null;
    private List<PersonEntity> list = null;
    /**
     * Overwritten on every getView call and used only within that call.
     */
    private ViewHolder holder;
    /**
     * Section 0, "#", stands for pinyin starting with a digit; sections 1 to 26 are the letters A
     * to Z.
     */
    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private Activity ctx;
    private int userType;
    private ListView listView;

    public AllContactsAdapter(Activity ctx, List<PersonEntity> list, int userType, ListView listView) {
        this.context = ctx;
        this.ctx = ctx;
        this.list = list;
        this.userType = userType;
        this.listView = listView;
    }

    public int getCount() {
        return this.list.size();
    }

    public PersonEntity getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final PersonEntity person = list.get(position);
        // A new row is inflated only when there is nothing to recycle; otherwise its holder comes
        // back from the view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.address_list_expandable_child_item, null);
            holder = new ViewHolder();
            holder.identity_head_image = (ImageView) convertView.findViewById(R.id.identity_head_image);
            holder.identity_name = (TextView) convertView.findViewById(R.id.identity_name);
            holder.identity_phone = (TextView) convertView.findViewById(R.id.identity_phone);
            holder.call_btn = (Button) convertView.findViewById(R.id.call_btn);
            holder.send_mes_btn = (Button) convertView.findViewById(R.id.send_mes_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches must set visibility because rows are recycled: a row that hid the phone
        // for one person would otherwise stay hidden for the next.
        if (person.getShow_phone() == 1 && userType == 0) {
            holder.identity_phone.setVisibility(View.GONE);
            holder.call_btn.setVisibility(View.GONE);
        }
        else {
            holder.identity_phone.setVisibility(View.VISIBLE);
            holder.call_btn.setVisibility(View.VISIBLE);
        }

        holder.identity_name.setText(person.getName());
        holder.identity_phone.setText(person.getCellphone());
        // Resets to the head_1 placeholder first, so a recycled row does not keep the previous
        // person's image if loadImage sets none.
        holder.identity_head_image.setImageResource(R.drawable.head_1);

        ImageViewUtil.loadImage(holder.identity_head_image, person.getHeadUrl(), "small", listView, person.getId());

        // Listeners are replaced on every bind so a recycled row's buttons act on the person
        // captured for this position.
        holder.call_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent phoneIntent = new Intent("android.intent.action.DIAL",
                        Uri.parse("tel:" + person.getCellphone()));
                context.startActivity(phoneIntent);
                Utils.enterAnim(ctx);
            }
        });

        holder.send_mes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WriteMessageActivity.class);
                List<ReceiverEntity> receiverList = new ArrayList<ReceiverEntity>();//收信人列表
                ReceiverEntity receiver = new ReceiverEntity(person.getHeadUrl(), 0, person.getName(), person.getId());//创建收信人
                receiverList.add(receiver);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("receiverList", (ArrayList<? extends Parcelable>) receiverList);
                intent.putExtras(bundle);
                context.startActivity(intent);
                Utils.enterAnim(ctx);
            }
        });

        return convertView;
    }


    private static class ViewHolder {
        ImageView identity_head_image;
        TextView identity_name;
        TextView identity_phone;
        Button call_btn;
        Button send_mes_btn;
    }

    public Object[] getSections() {
        // Builds one single-character string per character, giving 27 sections: "#", "A", …, "Z".
        String[] sections = new String[mSections.length()];
        for(int i=0; i < mSections.length(); i++)
            sections[i] = String.valueOf(mSections.charAt(i));
        return sections;
    }

    /**
     * Walks from the requested section down to 0, and for each section scans every item in order,
     * returning the first whose pinyin's first character matches. For example, section 3 ("C")
     * with no C entries but a "B" entry at index 5 returns 5. Each item's pinyin must be non-null
     * and non-empty for charAt(0) to succeed, and 0 is returned when nothing matches.
     */
    public int getPositionForSection(int section) {
        // If there is no item for current section, previous section will be selected
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                if (i == 0) {
                    // For numeric section
                    for (int k = 0; k <= 9; k++) {
                        if (StringMatcher.match(String.valueOf(getItem(j).getPinyin().charAt(0)), String.valueOf(k)))
                            return j;
                    }
                } else {
                    // Both sides are lowercased, so a pinyin starting with "c" or "C" matches
                    // section "C".
                    if (StringMatcher.match(String.valueOf(getItem(j).getPinyin().charAt(0)).toLowerCase(),
                            String.valueOf(mSections.charAt(i)).toLowerCase()))
                        return j;
                }

            }
        }
        return 0;
    }

    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }
}
