/*
 * Shows a list of watermark rows in a RecyclerView. Each row is a map that gives a key, a value
 * and optional style entries. The constructor takes the list that backs the adapter. updateData
 * replaces that list's contents and the bottom-corner settings, then redraws every row. Each bind
 * builds a new background, applies color, size, boldness and alignment, and rounds the bottom
 * corners of the last row only.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.camera.R;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;

import java.util.List;
import java.util.Map;

public class WaterMarkItemAdapter extends RecyclerView.Adapter<WaterMarkItemAdapter.ViewHolder> {


    /**
     * The same list object passed to the constructor. updateData changes it in place.
     */
    private List<Map<String, Object>> data;
    private Context context;

    // 保存底部圆角半径及左右下角是否启用
    private int corner;
    /**
     * Treated as flags: any value greater than 0 rounds that bottom corner of the last row.
     */
    private int leftBottom;
    private int rightBottom;

    public WaterMarkItemAdapter(Context context, List<Map<String, Object>> data) {
        this.data = data;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The "key" and "value" entries are cast to String, so a map that holds another type there
        // throws ClassCastException.
        Map<String, Object> item = data.get(position);
        String key = (String) item.get("key");
        String value = (String) item.get("value");
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so bad
        // color or background values fail the bind.
        String color = DataUtil.getStringValue(item, "color", "#000000");
        // "-1" means no background color: the drawable keeps its default fill and only the alpha
        // is applied.
        String background = DataUtil.getStringValue(item, "background", "-1");
        String textAlign = DataUtil.getStringValue(item, "align", "left");
        int fontSize = DataUtil.getIntValue(item, "fontSize", 14);
        int bold = DataUtil.getIntValue(item, "bold", 0);
        int alpha = DataUtil.getIntValue(item, "alpha", 50);

        holder.keyTextView.setTextColor(Color.parseColor(color));
        holder.keyTextView.setTextSize(fontSize);
        holder.valueTextView.setTextColor(Color.parseColor(color));
        holder.valueTextView.setTextSize(fontSize);

        // 创建一个 GradientDrawable 对象来设置背景颜色和透明度
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A new drawable on each bind, so a recycled view never keeps the corners or color of the
        // row it showed before.
        gradientDrawable.setAlpha(Utils.getAlphaValue255(alpha));
        if (!"-1".equals(background)) {
            gradientDrawable.setColor(Color.parseColor(background));
        }

        // 检查当前项是否是data列表中的最后一项
        boolean isLastItem = position == data.size() - 1;
        // Rounding needs three things: the row is last, corner is positive, and at least one
        // bottom flag is on.
        if (isLastItem && corner > 0 && (leftBottom>0 || rightBottom > 0)) {
            // 只保留底部两个角的圆角，顶部两个角设为0
            float topLeftRadius = 0;
            float topRightRadius = 0;
            // For example, corner 12, leftBottom 1 and rightBottom 0 give radii
            // {0,0,0,0,0,0,12,12}. Each corner takes an x,y pair.
            float bottomRightRadius = rightBottom <= 0 ? 0 : corner;
            float bottomLeftRadius = leftBottom >  0 ? corner : 0;
            // 设置圆角半径（顺序：左上、右上、右下、左下）
            float[] radii = new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius};
            gradientDrawable.setCornerRadii(radii);
        }

        // 设置 GradientDrawable 对象为 itemView 的背景
        holder.itemView.setBackground(gradientDrawable);

        // 设置字体粗细
        if (bold > 0) {
            // Both branches set the flag explicitly because views are recycled and could still
            // carry bold text from an earlier row.
            holder.keyTextView.getPaint().setFakeBoldText(true);
            holder.valueTextView.getPaint().setFakeBoldText(true);
        } else {
            holder.keyTextView.getPaint().setFakeBoldText(false);
            holder.valueTextView.getPaint().setFakeBoldText(false);
        }
        //先判断是否存在key值
        String keyText = (key == null || "".equals(key)) ? "" : (key + ": ");
        // A missing or empty key gives no label. For example, key "Time" with value "10:00" shows
        // "Time: " then "10:00".
        holder.keyTextView.setText(keyText);
        holder.valueTextView.setText(value);
        // Alignment applies only to the value view. The key view keeps its layout gravity.
        if ("center".equals(textAlign)) {
            holder.valueTextView.setGravity(Gravity.CENTER);
        } else if ("right".equals(textAlign)) {
            holder.valueTextView.setGravity(Gravity.RIGHT);
        } else {
            holder.valueTextView.setGravity(Gravity.LEFT);
        }
    }

    /**
     * 更新数据及底部圆角设置
     *
     * @param cornerValue 圆角半径
     */
    public void updateData(List<Map<String, Object>> newData, int cornerValue, int cornerLeftBottom, int cornerRightBottom) {
        // The corner settings are stored before the refresh so that the redraw uses them.
        this.corner = cornerValue;
        this.leftBottom = cornerLeftBottom;
        this.rightBottom = cornerRightBottom;
        // The backing list is emptied and refilled in place, so the caller's list from the
        // constructor changes too.
        this.data.clear();
        this.data.addAll(newData);
        // 通知数据已更改
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        return data == null ? 0 : data.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView keyTextView;
        private TextView valueTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            keyTextView = itemView.findViewById(R.id.keyTextView);
            valueTextView = itemView.findViewById(R.id.valueTextView);
        }
    }
}
