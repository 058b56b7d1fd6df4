/*
 * Renders a table watermark: a header strip of equal-width cells above rows of equal-width cells,
 * all inside one rounded background with a stroke. The view then places itself in its
 * RelativeLayout parent using side rules and margins. The caller gets the shared instance from
 * newInstance and passes a map to updateData. updateData first calls initViews so the header array
 * and row array match the incoming lists. It then styles those views, fits the header and row list
 * inside the border stroke, and sets the outer drawable and the position. The two arrays stay
 * alive between calls.
 */
package io.dcloud.uniplugin.view.watermark.table;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.camera.R;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.List;
import java.util.Map;

/**
 * One table watermark at a time, shared through newInstance until destroyWaterMark. Its header
 * cells and rows are created again only when the number of columns or rows changes, and
 * otherwise refilled.
 */
public class WaterMark4Table extends BaseWaterMark implements WaterMarkCallBack{

    /**
     * Set by newInstance and cleared only in destroyWaterMark.
     */
    protected static WaterMark4Table instance = null;

    /**
     * Views from the inflated layout: mWaterMarkLayout carries the stroked outer background,
     * mWaterMarkTableTitle holds the header cells, and mWaterMarkTableList holds the rows.
     */
    private LinearLayout mWaterMarkLayout, mWaterMarkTableTitle, mWaterMarkTableList;
    private Context context;
    /**
     * Parallel to the children of mWaterMarkTableTitle. Position h here is header column h.
     */
    private TextView[] tableHead;
    /**
     * Each entry is a horizontal row whose children are one TextView per cell. The row at position
     * r is child r of mWaterMarkTableList.
     */
    private LinearLayout[] tableData;

    /**
     * Returns the existing instance when there is one, so a later Context argument is ignored
     * until destroyWaterMark clears it.
     */
    public static WaterMark4Table newInstance(Context context) {
        if (instance == null) {
            instance = new WaterMark4Table(context);
        }
        return instance;
    }

    private WaterMark4Table(Context context){
        super(context);
        this.context = context;

        // The layout is inflated without a parent and then added under this view, so the
        // findViewById calls below search inside it.
        View mWaterMarkTable = LayoutInflater.from(context).inflate(R.layout.layout_water_mark_table, null);
        addView(mWaterMarkTable);

        mWaterMarkLayout = findViewById(R.id.mWaterMarkLayout);
        mWaterMarkTableTitle = findViewById(R.id.mWaterMarkTableTitle);
        mWaterMarkTableList = findViewById(R.id.mWaterMarkTableList);
    }

    @Override
    protected View getWaterMarkPanelView(){
        // The whole table, border included, is the panel view handed to BaseWaterMark.
        return this;
    }

    @Override
    protected boolean isMoveWhenRotate() {
        // True here, while the tag watermark returns false.
        return true;
    }

    @Override
    protected  void  updateLayout(){

    }

    /**
     * Every key has a default, but "tableHead" and "tableData" do not. Both lists are indexed
     * below without a null check.
     */
    public  void updateData(Map<String,Object> data){
        // Both heights are used as raw pixels, unlike width and corner, which are multiplied by
        // density.
        int tableCellHeight = DataUtil.getIntValue(data,"tableCellHeight", 60);
        int tableHeadHeight = DataUtil.getIntValue(data,"tableHeadHeight", 100);
        List<String> tableHead = (List<String>)data.get("tableHead");
        List<List<String>> tableData = (List<List<String>>)data.get("tableData");
        // Example: a width of 500 at density 2 gives 1000 px.
        int width = (int)(DataUtil.getIntValue(data,"width", 500) * density);
        int borderWidth = DataUtil.getIntValue(data,"borderWidth", 4);

        // This must run before the loops below, because they index this.tableHead and
        // this.tableData by the positions in the incoming lists.
        initViews(tableHead, tableData, tableCellHeight);

        String tableHeadAlign = DataUtil.getStringValue(data,"tableHeadAlign", "center");
        String tableHeadColor = DataUtil.getStringValue(data,"tableHeadColor", "#ffffff");
        int tableHeadAlpha = DataUtil.getIntValue(data,"tableHeadAlpha", 0);
        int tableHeadBold = DataUtil.getIntValue(data,"tableHeadBold", 1);
        int tableHeadFontSize = DataUtil.getIntValue(data,"tableHeadFontSize", 15);
        String borderColor = DataUtil.getStringValue(data,"borderColor", "#ffffff");
        // Corner is scaled by density, but borderWidth and the four offsets stay raw pixels.
        int corner = (int)(DataUtil.getIntValue(data,"corner", 0) * density);
        int cornerLeftTop = DataUtil.getIntValue(data,"cornerLeftTop", 1);
        int cornerLeftBottom = DataUtil.getIntValue(data,"cornerLeftBottom", 1);
        int cornerRightTop = DataUtil.getIntValue(data,"cornerRightTop", 1);
        int cornerRightBottom = DataUtil.getIntValue(data,"cornerRightBottom", 1);
        int offsetLeft = DataUtil.getIntValue(data,"offsetLeft", 0);
        int offsetRight = DataUtil.getIntValue(data,"offsetRight", 0);
        int offsetTop = DataUtil.getIntValue(data,"offsetTop", 0);
        int offsetBottom = DataUtil.getIntValue(data,"offsetBottom", 0);
        int alpha = DataUtil.getIntValue(data,"alpha", 0);
        int tableCellFontSize = DataUtil.getIntValue(data,"tableCellFontSize", 13);
        int tableCellBold = DataUtil.getIntValue(data,"tableCellBold", 0);
        String tableCellColor = DataUtil.getStringValue(data,"tableCellColor", "#ffffff");
        String tableCellAlign = DataUtil.getStringValue(data,"tableCellAlign", "center");
        String background = DataUtil.getStringValue(data,"background", "#ffffff");
        String tableHeadBackground = DataUtil.getStringValue(data,"tableHeadBackground", "#e00300");

        // While in rotation mode, the stored positions are kept, so the map's positions apply only
        // outside that mode.
        if(!isInRotationMode) {
            positionHorizontal = DataUtil.getStringValue(data,"positionHorizontal", "left");
            positionVertical = DataUtil.getStringValue(data,"positionVertical", "center");
        }

        for (int h = 0 ; h < tableHead.size(); h++) {
            String headTxt = tableHead.get(h);
            // A null header entry shows as empty text and replaces the "N/A" placeholder set in
            // initViews.
            this.tableHead[h].setText(headTxt != null ? headTxt : "");
            // Any align value other than "left" or "right", including an unknown one, centers the
            // text.
            if("left".equals(tableHeadAlign)) {
                this.tableHead[h].setGravity(Gravity.LEFT);
            } else {
                this.tableHead[h].setGravity("right".equals(tableHeadAlign) ? Gravity.RIGHT : Gravity.CENTER);
            }
            this.tableHead[h].getPaint().setFakeBoldText(tableHeadBold > 0);
            this.tableHead[h].setTextColor(Color.parseColor(tableHeadColor));
            // A plain number passed to setTextSize is taken in scaled pixels (sp).
            this.tableHead[h].setTextSize(tableHeadFontSize);
        }

        GradientDrawable headBackgroundColor = new GradientDrawable();
        // Example: corner 10 at density 2 gives 20 px. With cornerLeftTop 1, topLeft is 20; with
        // 0, that corner is square.
        int topLeft = cornerLeftTop > 0 ? corner : 0;
        int topRight = cornerRightTop > 0 ? corner : 0;
        // The head sits inside the border stroke, so its corners shrink by half the border width
        int headTopLeft = topLeft > borderWidth / 2 ? topLeft - (borderWidth / 2) : 0;
        // Example: topRight 20 with borderWidth 4 gives a head radius of 18. Any radius of 2 or
        // less becomes 0.
        int headTopRight = topRight > borderWidth / 2 ? topRight - (borderWidth / 2) : 0;
        headBackgroundColor.setColor(Color.parseColor(tableHeadBackground));
        headBackgroundColor.setAlpha(Utils.getAlphaValue255(tableHeadAlpha));
        // Radii come in x,y pairs in the order top-left, top-right, bottom-right, bottom-left. The
        // header's bottom stays square where it meets the rows.
        headBackgroundColor.setCornerRadii(new float[] {headTopLeft, headTopLeft, headTopRight, headTopRight, 0, 0, 0, 0});
        mWaterMarkTableTitle.setBackground(headBackgroundColor);

        LinearLayout.LayoutParams tableTitleParams = (LinearLayout.LayoutParams) mWaterMarkTableTitle.getLayoutParams();
        // The header is inset by the border on the top, left and right. Example: width 1000 and
        // border 4 give a header 992 px wide.
        tableTitleParams.width = width - (borderWidth * 2);
        tableTitleParams.height = tableHeadHeight;
        tableTitleParams.topMargin = borderWidth;
        tableTitleParams.leftMargin = borderWidth;
        tableTitleParams.rightMargin = borderWidth;
        mWaterMarkTableTitle.setLayoutParams(tableTitleParams);

        for (int r = 0; r < tableData.size(); r++) {
            List<String> rowCells = tableData.get(r);
            LinearLayout row = this.tableData[r];
            LinearLayout.LayoutParams dataParams = (LinearLayout.LayoutParams) row.getLayoutParams();
            row.setLayoutParams(dataParams);
            // Only the last row gets a background, and only its two bottom corners are rounded.
            if(r == tableData.size() - 1) {
                GradientDrawable bottomColor = new GradientDrawable();
                int bottomLeft = cornerLeftBottom > 0 ? corner : 0;
                int bottomRight = cornerRightBottom > 0 ? corner : 0;
                // The bottom-right pair follows cornerRightBottom and the bottom-left pair follows
                // cornerLeftBottom. The two top pairs are 0.
                bottomColor.setCornerRadii(new float[] {0, 0, 0, 0, bottomRight, bottomRight, bottomLeft, bottomLeft});
                row.setBackground(bottomColor);
            }
            // The cell count comes from the incoming row; initViews made each row's child count
            // match it.
            for (int i = 0; i < rowCells.size(); i++) {
                TextView col = (TextView) row.getChildAt(i);
                // Cell text is passed as given, with no null-to-empty step like the header's.
                col.setText(rowCells.get(i));
                if("left".equals(tableCellAlign)) {
                    col.setGravity(Gravity.LEFT);
                } else {
                    col.setGravity("right".equals(tableCellAlign) ? Gravity.RIGHT : Gravity.CENTER);
                }
                col.setTextSize(tableCellFontSize);
                col.getPaint().setFakeBoldText(tableCellBold > 0);
                col.setTextColor(Color.parseColor(tableCellColor));
            }
        }


        LinearLayout.LayoutParams tableListParams = (LinearLayout.LayoutParams) mWaterMarkTableList.getLayoutParams();
        // The list width equals the header width, and the list has no top margin, so it sits
        // directly under the header inside the stroke.
        tableListParams.width = tableTitleParams.width;
        tableListParams.bottomMargin = borderWidth;
        tableListParams.leftMargin = borderWidth;
        tableListParams.rightMargin = borderWidth;
        mWaterMarkTableList.setLayoutParams(tableListParams);

        GradientDrawable bg = new GradientDrawable();
        int bottomLeft = cornerLeftBottom > 0 ? corner : 0;
        int bottomRight = cornerRightBottom > 0 ? corner : 0;
        bg.setColor(Color.parseColor(background));
        bg.setAlpha(Utils.getAlphaValue255(alpha));
        // The outer drawable carries the stroke, so it uses the full radii rather than the ones
        // shrunk for the header.
        bg.setCornerRadii(new float[] {topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
        bg.setStroke(borderWidth, Color.parseColor(borderColor));
        mWaterMarkLayout.setBackground(bg);


        // This view must already carry RelativeLayout params from its parent for this cast to
        // succeed.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = width;
        // An unrecognized horizontal value keeps the left rule. An unrecognized vertical value
        // keeps the bottom rule, even though the map's default is "center".
        int horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
        switch (positionHorizontal) {
            case "left":
                horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case "right":
                horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            case "center":
                horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
                break;
        }
        int verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
        switch (positionVertical) {
            case "top":
                verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
                break;
            case "center":
                verticalRule = RelativeLayout.CENTER_VERTICAL;
                break;
            case "bottom":
                verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
        }

        // Rules from an earlier call are cleared first, so a new side replaces the old one.
        removeAlignmentRules(params);
        params.addRule(horizontalRule);
        params.addRule(verticalRule);
        // Offsets are applied as raw pixel margins on all four sides.
        params.leftMargin = offsetLeft;
        params.bottomMargin = offsetBottom;
        params.rightMargin = offsetRight;
        params.topMargin = offsetTop;
        setLayoutParams(params);

    }

    private  void initViews(List<String> tableHead, List<List<String>> tableData, int tableCellHeight) {
        // Header cells are built on the first call and again when the column count changes.
        if(tableHead != null && (this.tableHead == null || this.tableHead.length != tableHead.size())) {
            this.tableHead = new TextView[tableHead.size()];
            mWaterMarkTableTitle.removeAllViews();
            for (int h = 0; h < this.tableHead.length; h++) {
                this.tableHead[h] = new TextView(context);
                // A placeholder that updateData overwrites right after initViews returns.
                this.tableHead[h].setText("N/A");
                mWaterMarkTableTitle.addView(this.tableHead[h]);
                // addView must come first, because the parent supplies the LinearLayout params
                // read here.
                LinearLayout.LayoutParams tableHeadTitleParams = (LinearLayout.LayoutParams) this.tableHead[h].getLayoutParams();
                // Weight 1 with width 0 splits the header width evenly. Example: 992 px across 4
                // columns gives 248 px per cell.
                tableHeadTitleParams.weight = 1;
                tableHeadTitleParams.width = 0;
                this.tableHead[h].setLayoutParams(tableHeadTitleParams);
                this.tableHead[h].setSingleLine(true);
                this.tableHead[h].setLines(1);
                this.tableHead[h].setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        // Rows are built on the first non-null data and again when the number of rows or of any
        // row's cells changes.
        boolean sameShape = tableData != null && this.tableData != null && this.tableData.length == tableData.size();
        // The loop stops at the first row whose cell count differs from the incoming row.
        for (int r = 0; sameShape && r < tableData.size(); r++) {
            sameShape = this.tableData[r].getChildCount() == tableData.get(r).size();
        }
        if(tableData != null && !sameShape) {
            this.tableData = new LinearLayout[tableData.size()];
            // Old rows are removed so that child r of the list stays the same view as
            // this.tableData[r].
            mWaterMarkTableList.removeAllViews();
            for (int r = 0; r < tableData.size(); r++) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                List<String> rowCells = tableData.get(r);
                for (int i = 0; i < rowCells.size(); i++) {
                    TextView col = new TextView(context);
                    // As with the header, the cell is added before its params are read so the row
                    // supplies LinearLayout params.
                    row.addView(col);

                    col.setSingleLine(true);
                    col.setLines(1);
                    col.setEllipsize(TextUtils.TruncateAt.END);

                    LinearLayout.LayoutParams dataParams = (LinearLayout.LayoutParams) col.getLayoutParams();
                    dataParams.weight = 1;
                    dataParams.width = 0;
                    // The cell height sets the row height. It comes from the call that built the
                    // rows and is not changed by later updates of the same shape.
                    dataParams.height = tableCellHeight;
                    col.setLayoutParams(dataParams);
                }
                this.tableData[r] = row;
                mWaterMarkTableList.addView(row);
            }
        }
    }

    public String getWaterMarkName(){
        // The name is the fully qualified class name.
        return this.getClass().getName();
    }

    @Override
    public void destroyWaterMark() {
        // Once instance is cleared, the next newInstance builds a new view with the Context it
        // receives.
        super.destroyWaterMark();
        instance = null;
    }

    /**
     * There is nothing to prepare here, because the views are built in the constructor and in
     * initViews.
     */
    public void initWaterMark() { }

}
