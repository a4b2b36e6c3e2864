/*
 * A screen for picking one message receiver. On creation a background thread reads the current
 * identity's frequent contacts from the session view table while holding Constant._WRITELOCK. It
 * then posts message 1 to a Handler, which attaches the list adapter on the UI thread. Tapping a
 * row returns that receiver as a one-element "receiverList" with RESULT_OK. The contacts button
 * opens MainCheckContactActivity with request code 2 and passes an OK result from it straight back
 * to this screen's caller.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.contact.MainCheckContactActivity;
import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.SessionViewDBAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：选择收信人
 */
public class AddReceiverActivity extends Activity implements View.OnClickListener {

    private MainApplication application;
    private ApplicationDB applicationDB;
    private ListView write_message_often_receiver_list;
    private Button write_message_add_receiver_from_contact;
    /**
     * Starts empty and is replaced as a whole by the background thread; the adapter reading it is
     * attached only after the thread posts its message.
     */
    private List<ReceiverEntity> oftenReceiverList = new ArrayList<ReceiverEntity>();
    private LayoutInflater mInflater;

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there; 1
     * is the only code handled, and GetDataRunable is what sends it.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The adapter reads the oftenReceiverList field directly rather than keeping its
                // own copy.
                write_message_often_receiver_list.setAdapter(new OftenReceiverAdapter());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_write_receiver);

        application = (MainApplication) getApplication();
        applicationDB = ApplicationDB.getInstance(this);

        findViews();
        // The query runs off the main thread, so the list shows no rows until the handler attaches
        // the adapter.
        new Thread(new GetDataRunable()).start();
    }

    private void findViews() {
        Button backBtn = (Button) findViewById(R.id.back);
        backBtn.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("选择收信人");

        write_message_often_receiver_list = (ListView) findViewById(R.id.write_message_often_receiver_list);

        write_message_add_receiver_from_contact = (Button) findViewById(R.id.write_message_add_receiver_from_contact);
        write_message_add_receiver_from_contact.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                Utils.exitAnim(this);
                break;
            case R.id.write_message_add_receiver_from_contact:
                Intent intent = new Intent();
                intent.setClass(this, MainCheckContactActivity.class);
                // Request code 2 is the one onActivityResult checks for.
                startActivityForResult(intent, 2);
                Utils.enterAnim(this);
                break;
            default:
                break;
        }
    }

    class OftenReceiverAdapter extends BaseAdapter {

        public OftenReceiverAdapter() {
            super();
            // Sets the activity's mInflater field, which getView relies on.
            mInflater = LayoutInflater.from(AddReceiverActivity.this);
        }

        @Override
        public int getCount() {
            return oftenReceiverList.size();
        }

        @Override
        public Object getItem(int position) {
            return oftenReceiverList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_add_write_receiver_item, null);
                holder = new ViewHolder();
                holder.person_name = (TextView) convertView.findViewById(R.id.add_write_receiver_item_name);
                holder.person_head_image = (ImageView) convertView.findViewById(R.id.add_write_receiver_item_pic);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ReceiverEntity receiver = oftenReceiverList.get(position);
            // Uses the four-argument loadImage, keyed by the receiver's object id, with no list
            // view passed.
            ImageViewUtil.loadImage(holder.person_head_image, receiver.getHead_url(), "small", receiver.getObject_id());
            holder.person_name.setText(receiver.getTopic_name());
            // Set again on each bind so a recycled row returns the receiver at its current
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    ArrayList<ReceiverEntity> receiverList = new ArrayList<ReceiverEntity>();
                    receiverList.add(receiver);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("receiverList", receiverList);
                    intent.putExtras(bundle);

                    // The caller gets a bundle whose "receiverList" holds exactly this one
                    // receiver.
                    setResult(RESULT_OK, intent);
                    finish();
                    Utils.exitAnim(AddReceiverActivity.this);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            TextView person_name;
            ImageView person_head_image;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the contact picker closes this screen, forwarding that screen's
        // intent unchanged; a cancelled pick leaves the user here.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
                Utils.exitAnim(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is applied after super.onBackPressed has finished the activity.
        Utils.exitAnim(this);
    }

    public class GetDataRunable implements Runnable {

        @Override
        public void run() {
            // Holding Constant._WRITELOCK serializes this read and the posting of the message with
            // any other code that synchronizes on the same lock.
            synchronized (Constant._WRITELOCK) {

                SessionViewDBAdapter sessionViewAdapter = applicationDB.getSessionViewAdapter();
                // The current identity's id is converted to a string by concatenation before the
                // contact query.
                oftenReceiverList = sessionViewAdapter.getContactList("" + application.getCurrentIdentity().getId());

                Message msg = new Message();
                msg.what = 1;
                myHandler.sendMessage(msg);
            }
        }

    }

}
