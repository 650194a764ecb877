/*
 * Turns each HostSwitchBean into a row that shows its host text and a check image, visible only
 * when isSelect is true. The list is held by reference, so flag changes made by the owning
 * activity appear after notifyDataSetChanged. Rows reuse convertView, keeping their views in a
 * MyHolder stored as the tag.
 */
package jalvavio.xtsb.functions.frame.home.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jalvavio.xtsb.R;
import jalvavio.xtsb.functions.frame.bean.HostSwitchBean;
import jalvavio.xtsb.functions.frame.util.DimensionUtil;

/**
 * 域名列表适配器
 */

public class HostListAdapter extends BaseAdapter {
    public HostListAdapter(Context context, List<HostSwitchBean> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * Reassigned on every getView call, so it refers only to the row bound last.
     */
    private MyHolder holder = null;
    private Context context;
    private View tmpView = null;

    private List<HostSwitchBean> datas;

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent drops the XML root's layout params. That is why the
            // lines below set full width and a fixed 50 dp height.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_show_switch, null);
            holder = new MyHolder(convertView.findViewById(R.id.tv_host), convertView.findViewById(R.id.iv_right));
            convertView.setTag(holder);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    (DimensionUtil.dp2px(context, 50)));
            convertView.setLayoutParams(params);
        } else {
            // A recycled row carries its holder in the tag, so its views are not looked up again.
            holder = (MyHolder) convertView.getTag();
        }
        holder.tv_host.setText(datas.get(position).host);
        // Both branches set the visibility and the colour, so a recycled row never keeps the
        // previous row's state.
        if (datas.get(position).isSelect) {
            holder.iv_right.setVisibility(View.VISIBLE);
            holder.tv_host.setTextColor(context.getResources().getColor(R.color.version_numb_color_com));
        } else {
            holder.iv_right.setVisibility(View.GONE);
            holder.tv_host.setTextColor(context.getResources().getColor(R.color.numbcolor));
        }
        return convertView;
    }

    class MyHolder {
        public TextView tv_host;
        public ImageView iv_right;

        /**
         * Takes plain Views and casts them, so ids that point to other widget types would throw
         * ClassCastException here.
         */
        public MyHolder(View tv_host, View iv_right) {
            this.tv_host = (TextView) tv_host;
            this.iv_right = (ImageView) iv_right;
        }
    }
}
