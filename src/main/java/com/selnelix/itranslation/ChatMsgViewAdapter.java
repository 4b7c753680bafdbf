/*
 * Binds a list of chat messages to two row layouts, one for incoming and one for outgoing, and
 * reuses rows through a view holder. A row shows its send time only when it differs from the
 * previous message's. Its text and speaker button carry their position as a tag, so the two
 * abstract listener classes can report which message was touched. A message flagged for speech
 * shows the speaker animation. When it also has a positive duration, the animation starts and a
 * delayed callback clears the duration and refreshes the list, with lastEntity making sure only
 * one message keeps a pending duration.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
    private static final String TAG = "ChatMsgViewAdapter";
    /**
     * Shared by all rows: start and stop act on the drawable loaded for the most recently bound
     * row that shows the speaker.
     */
    private AnimationDrawable animationDrawable; // 控制播放的声音的"小喇叭"动画
    private Context context; // 上下文对象
    private List<ChatMsgEntity> data; // 泛型集合对象
    private LayoutInflater mInflater; // 缓存加载（布局）
    private Handler mHandler = new Handler();

    /**
     * The message whose speaker animation was last scheduled to stop.
     */
    private ChatMsgEntity lastEntity;
    private  SpeakerClickListener mListener;
    private ContentLongClickListener mLongClickListener;

    public interface IMsgViewType {
        int IMVT_COM_MSG = 0; // 别人发的信息
        int IMVT_TO_MSG = 1; // 自己发的信息
    }

    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> data,  SpeakerClickListener clickListener,
                              View.OnLongClickListener longClickListener) {// 参数：上下文对象
        this.context = context;
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
        mListener  = clickListener;
        // Because of this cast, the passed listener must be a ContentLongClickListener, or
        // construction throws ClassCastException.
        this.mLongClickListener = (ContentLongClickListener) longClickListener;
    }

    /**
     *
     * @return 获取消息的总数
     */
    @Override
    public int getCount() {

        Log.i(TAG, "getCount");
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    // 返回条目的ID
    @Override
    public long getItemId(int position) {
        return position;
    }

    // 0表示左边，1表示右边
    @Override
    public int getItemViewType(int position) {
        ChatMsgEntity entity = data.get(position);
        // A true message type maps to type 0 and the left layout, false to type 1 and the right
        // layout, matching the inflate choice in getView.
        return entity.getMsgType() ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
    }

    // 共有两种 Layout
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatMsgEntity entity = data.get(position);
        final ChatMsgEntity preEntity = position==0? null : data.get(position-1);
        final ViewHolder viewHolder;
        boolean isComMsg = entity.getMsgType();

        // Since getItemViewType keeps the two layouts apart, a recycled view here has the same
        // layout as isComMsg needs, so its holder can be reused as is.
        if (convertView == null) {
            if (isComMsg) {
                convertView = mInflater.inflate(
                        R.layout.chatting_item_msg_text_left, null);
            } else {
                convertView = mInflater.inflate(
                        R.layout.chatting_item_msg_text_right, null);
            }

            viewHolder = new ViewHolder();
            viewHolder.tvSendTime = convertView
                    .findViewById(R.id.tv_sendtime);
            viewHolder.tvContent = convertView
                    .findViewById(R.id.tv_chatcontent);
            viewHolder.btnTTS = convertView.findViewById(R.id.TTS);
            viewHolder.isComMsg = isComMsg;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The dates are compared as exact text. Example: dates A, A, B show the time on rows 0 and
        // 2 only, and row 0 always shows it.
        if (position != 0 && entity.getDate().equals(preEntity.getDate())) {// 当前时间与前一条记录没有间隔不显示
            viewHolder.tvSendTime.setVisibility(View.GONE);
        } else{
            viewHolder.tvSendTime.setVisibility(View.VISIBLE);
            viewHolder.tvSendTime.setText(entity.getDate());
        }

        viewHolder.tvContent.setText(entity.getText());

        viewHolder.tvContent.setOnLongClickListener( mLongClickListener);
        // The position tag is read back by ContentLongClickListener; it is reset on every bind
        // because rows are recycled.
        viewHolder.tvContent.setTag(position);

        //设置字体
        viewHolder.tvContent.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/mian.ttf"));


        // 设置扬声器
        viewHolder.btnTTS.setOnClickListener(mListener);

        viewHolder.btnTTS.setTag(position);  //设置tag的值，用于监听器中获取
        // Posted so the hit rectangle is read after the button has been laid out. The parent holds
        // one touch delegate, so it serves this button only.
        viewHolder.btnTTS.post(new Runnable() {

            @Override
            public void run() {// 扩大"小喇叭"的点击范围

                // 设置扬声器的点击响应区域
                Rect r = new Rect();
                viewHolder.btnTTS.getHitRect(r);
                // Example: a 40 by 40 pixel button gets a 180 by 180 touch area, 70 pixels added
                // on each side.
                r.top -= 70; // increase top hit area
                r.left -= 70; // increase left hit area
                r.bottom += 70; // increase bottom hit area
                r.right += 70; // increase right hit area
                TouchDelegate touchDelegate = new TouchDelegate(r, viewHolder.btnTTS);
                if (View.class.isInstance(viewHolder.btnTTS.getParent())) {
                    ((View) viewHolder.btnTTS.getParent()).setTouchDelegate(touchDelegate);
                }

            }
        });


        if (entity.getTTS() == true) {// 需要显示"小喇叭"动画

            viewHolder.btnTTS.setVisibility(View.VISIBLE); // 显示"小喇叭"
            // 关于AnimationDrawable动画 的播放与暂停： 开始时播放第一张，暂停时显示第一张，运行时显示当前状态。此时只需手动调用停止和开始几个函数。
            animationDrawable = (AnimationDrawable) context.getResources().getDrawable(
                        R.drawable.animation);
                viewHolder.btnTTS.setBackground(animationDrawable); // 创建动画以显示


            // 有播放时长时，播放动画并预约停止
            if (entity.getDuration() > 0 ) {
                if (lastEntity == null) {
                    lastEntity = entity;
                } else {    // 顶替最后一个需要预约停止的消息，避免连播时动画失效
                    if (lastEntity != entity) {
                        // Zeroing the earlier message's duration means a later rebind of its row
                        // no longer starts its animation or schedules a stop.
                        lastEntity.setDuration(0);
                        lastEntity = entity;
                    }
                }

                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        // 关闭动画
                        entity.setDuration(0);
                        // After the duration is cleared, the rebind skips the branch that calls
                        // start.
                        notifyDataSetChanged();
                    }
                };
                mHandler.removeCallbacks(runnable);
                // Example: a 3000 ms duration schedules the stop after 2600 ms. A duration of 400
                // ms or less gives a delay of zero or below, which the handler treats as zero.
                mHandler.postDelayed(runnable, entity.getDuration()-400);
                start();
            }
        } else {
            viewHolder.btnTTS.setVisibility(View.GONE);
        }


        return convertView;
    }

    static class ViewHolder {
        public TextView tvSendTime;  // 发送时间
        public TextView tvContent;  // 信息内容
        public Button btnTTS;
        public boolean isComMsg = true;
    }

    //****************************回调方法
    public static abstract class SpeakerClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The position comes from the Integer tag set in getView, so the view must carry one.
            onSpeakerClick((Integer) v.getTag(),v);
        }
        public abstract void onSpeakerClick(int position,View v);
    }

    public static abstract class ContentLongClickListener implements View.OnLongClickListener{
        @Override
        public boolean onLongClick(View v) {
            onContentLongClick((Integer) v.getTag(),v);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
        public abstract void onContentLongClick(int position,View v);
    }

    /**
     * 开始动画
     */

    protected void start(){
        animationDrawable.start();
    }

    protected void stop() {
        animationDrawable.selectDrawable(0); // 停在第一帧
        animationDrawable.stop(); // 停止帧动画
    }

}
